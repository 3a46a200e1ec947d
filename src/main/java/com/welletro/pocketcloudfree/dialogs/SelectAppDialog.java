/*
 * Tells the user no app was found for a file and offers to pick from all applications through the
 * system chooser. The dialog is a non-cancelable builder. Its positive button opens a chooser over
 * a view intent for the stored file and does nothing when the file is null.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.utils.AppUtils;

import java.io.File;

public class SelectAppDialog extends AlertDialog.Builder
{
    File mAppToOpen;

    public SelectAppDialog(final Context context, File appToOpen)
    {
        super(context);
        mAppToOpen=appToOpen;
        
        // The message set here is replaced by the no-app-found text below, because the last
        // setMessage call wins.
        setTitle(R.string.warning)
        .setMessage(R.string.app_name_icon);

        setIcon(AppUtils.getIcon());
        
        setCancelable(false);
        setMessage(context.getResources().getText(R.string.no_app_found));

        setPositiveButton(context.getResources().getText(R.string.all_applications), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if(SelectAppDialog.this.mAppToOpen!=null)
                {
                    Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(SelectAppDialog.this.mAppToOpen), "*/*");
                    context.startActivity(Intent.createChooser(i, context.getResources().getText(R.string.choose_app)));
                }
            }
        });

        setNegativeButton(context.getResources().getText(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
    }
}
