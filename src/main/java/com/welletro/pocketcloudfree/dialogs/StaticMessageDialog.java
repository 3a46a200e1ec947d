package com.welletro.pocketcloudfree.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * A message with a title and an OK button that closes it. Callers may replace the button or add
 * listeners; prepare changes the texts of a dialog that is shown again.
 */
public class StaticMessageDialog extends NoSearchKeyDialog {

    private final DialogInterface.OnClickListener dismissDialog = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
        }
    };

    public StaticMessageDialog(final Context context, final int titleId, final int messageId) {
        this(context, context.getString(titleId), context.getString(messageId));
    }

    public StaticMessageDialog(final Context context, final String title, final String message) {
        super(context);
        setIcon(AppUtils.getIcon());
        setCancelable(true);
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), dismissDialog);
        prepare(title, message);
    }

    public void prepare(final String title, final String message) {
        setTitle(title);
        setMessage(message);
    }
}
