/*
 * Shows a cancellable spinner dialog whose message lists connection problems given as string
 * resource IDs. prepare(issues) rebuilds the text and can be called again to update an open
 * dialog.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.util.ArrayList;

public class ConnectionIssuesDialog extends ProgressDialog {
    /**
     * Fallback text used when the issue list is empty; it is the same string as the title.
     */
    private final String error;
    private OnCancelListener listener = new OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    };
    private final Context mContext;

    /**
     * The issues list must not be null, because prepare calls isEmpty and size on it.
     */
    public ConnectionIssuesDialog(Context context, ArrayList<Integer> issues) {
        super(context);
        mContext = context;
        setIcon(AppUtils.getIcon());
        setTitle(R.string.connection_problem);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(true);

        error = context.getResources().getString(R.string.connection_problem);

        setOnCancelListener(listener);
        prepare(issues);
    }

    public void prepare(ArrayList<Integer> issues) {
        StringBuilder message = new StringBuilder();
        
        if (!issues.isEmpty()) {
            // Each issue becomes one line, e.g. two valid IDs give "first text\nsecond text\n". An
            // ID with no matching string adds a placeholder line instead of stopping the loop.
            for (int res : issues) {
                LogWrapper.i("Attempting to find resource: " + res);
                try {
                    String tmp = mContext.getResources().getString(res);
                    message.append(tmp);
                    LogWrapper.i("Appending connection issue message: " + tmp);
                    message.append("\n");
                } catch (Resources.NotFoundException e) {
                    LogWrapper.e("Unable to find string resource: " + res, e);
                    message.append("Error: resource missing!");
                    message.append("\n");
                }
            }
        } else {
            message.append(error);
        }

        LogWrapper.w("prepare() called in ConnectionIssuesDialog. issues count: " + issues.size());

        setMessage(message.toString());
    }
}
