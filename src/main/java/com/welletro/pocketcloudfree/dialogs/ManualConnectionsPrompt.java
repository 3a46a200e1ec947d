/*
 * Builder for a single-choice prompt of connection types to set up by hand. A pick starts the
 * matching edit activity through an action Intent named after its class, then dismisses the
 * dialog. Free builds, as reported by AppUtils.isFree(), get the shorter list. The caller must
 * create and show the result.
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

public class ManualConnectionsPrompt extends AlertDialog.Builder implements DialogConstants{
    
    public ManualConnectionsPrompt(final Context context) {
        super(context);
        setTitle(R.string.connection_type_prompt);
        if(AppUtils.isFree()){
            // -1 means no entry starts checked. Index 0 is RdpEditActivity and index 1 is
            // VncEditActivity, so connectionTypesFree must keep that order.
            setSingleChoiceItems(connectionTypesFree, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    switch (item) {
                        case 0:
                            context.startActivity(new Intent(RdpEditActivity.class.getName()));
                            break;
                        case 1:
                            context.startActivity(new Intent(VncEditActivity.class.getName()));
                            break;
                    }
                    // Reached for every index, so an index with no case just closes the prompt.
                    dialog.dismiss();
                }
            });
        }else{
            // Index 0 is ViewEditActivity, 1 is RdpEditActivity and 2 is VncEditActivity,
            // following the order of connectionTypes.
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
