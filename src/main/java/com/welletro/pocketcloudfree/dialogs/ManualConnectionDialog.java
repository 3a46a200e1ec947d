/*
 * Builder for a single-choice dialog asking which kind of connection to create by hand. The list
 * and its entries depend on AppUtils.isFree(). Picking an entry starts the matching edit activity
 * and dismisses the dialog. The caller still has to create and show the built dialog.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.RdpEditActivity;
import com.welletro.pocketcloudfree.ViewEditActivity;
import com.welletro.pocketcloudfree.VncEditActivity;
import com.welletro.pocketcloudfree.utils.AppUtils;

/**
 * Dialog window shown to prompt for this Connection's service type.
 */
public class ManualConnectionDialog extends AlertDialog.Builder implements DialogConstants {

    /**
     * @param context
     *            The Context the Dialog is to use for its window.
     */
    public ManualConnectionDialog(final Context context) {
        super(context);

        setTitle(context.getResources().getText(R.string.connection_type_prompt));
        if (AppUtils.isFree()) {
            // Free version of the application.
            setSingleChoiceItems(connectionTypesFree, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            // The Intent's action is the activity's fully qualified class name, so
                            // it resolves only if the manifest declares that action.
                            context.startActivity(new Intent(RdpEditActivity.class.getName()));
                            break;
                        case 1:
                            context.startActivity(new Intent(VncEditActivity.class.getName()));
                            break;
                    }
                    dialog.dismiss();
                }
            });
        } else {
            // Full version of the application.
            setSingleChoiceItems(connectionTypes, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            context.startActivity(new Intent(ViewEditActivity.class.getName()));
                            break;
                        case 1:
                            context.startActivity(new Intent(RdpEditActivity.class.getName()));
                            break;
                        case 2:
                            context.startActivity(new Intent(VncEditActivity.class.getName()));
                            break;
                    }
                    dialog.dismiss();
                }
            });
        }
    }
}
