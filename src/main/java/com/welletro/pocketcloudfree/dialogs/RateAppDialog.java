/*
 * Builds a non-cancelable prompt asking the user to rate the app, with a message that depends on
 * whether the build is the file browser product. Rate and No both write false to the
 * RateAppEnabled setting. Later leaves that setting alone and only advances the reminder counter
 * kept in Settings. Rate also opens the app's market link through a view intent.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;

public class RateAppDialog extends AlertDialog.Builder
{
    public RateAppDialog(final Context context)
    {
        super(context);

        if(AppUtils.isFileBrowserProduct()!= true)
            setTitle(R.string.rate_app_t)
            .setMessage(R.string.rate_app);
            else
	            setTitle(R.string.rate_app_t)
	            .setMessage(R.string.rate_app_filebrowser);
       
        setIcon(AppUtils.getIcon());
            
        
        // Back press cannot close the prompt, so the user must pick one of the three buttons and
        // each choice is recorded in Settings.
        setCancelable(false);

        setPositiveButton(context.getResources().getText(R.string.rate_app_button), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // commit() writes synchronously, so the flag is stored before the market activity
                // is launched.
                Settings.getInstance(context).getEditor().putBoolean(Settings.Key.RateAppEnabled.name(), false).commit();
                
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.getMarketLink(context)));
                // This flag clears the market activity from the task when the task is reset, so
                // relaunching the app returns to the app rather than to the store page.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                context.startActivity(intent);
            }
        });

        setNeutralButton(context.getResources().getText(R.string.rate_app_later), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Unlike the other two buttons, this leaves RateAppEnabled unchanged.
                Settings.getInstance(context).incrementRateReminder();

                dialog.dismiss();
            }
        });

        setNegativeButton(context.getResources().getText(R.string.rate_app_no), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                Settings.getInstance(context).getEditor().putBoolean(Settings.Key.RateAppEnabled.name(), false).commit();

                dialog.dismiss();
            }
        });
    }
}
