package com.welletro.pocketcloudfree.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.jingle.JingleWrapper;

/**
 * Indeterminate Jingle progress dialog. A touch outside is ignored, but the back key cancels it,
 * which logs out of Jingle.
 */
public class JingleProgressDialog extends ProgressDialog {

    public JingleProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                JingleWrapper.getInstance().logoutJingle(getContext());
            }
        });
        setMessage(context.getResources().getText(R.string.inprogress));
    }

}
