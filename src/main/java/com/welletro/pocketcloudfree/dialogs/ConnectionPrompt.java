/*
 * Tablet dialog, shown without a title, that asks how to add a connection. A click on either
 * choice first dismisses the dialog; the automatic choice then switches the action bar to
 * navigation item 1 and calls show() on SettingsFragment.SettingsType.AutoDiscoSetup, while the
 * manual choice asks the activity to show managed dialog 14.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.fragments.SettingsFragment;

public class ConnectionPrompt extends Dialog {

    private final Activity mActivity;

    private View.OnClickListener connection_type_clickHandler = new View.OnClickListener() {
        public void onClick(View v) {
            // Runs before the id switch, so any click closes the dialog, even one whose id has no
            // case.
            dismiss();
            switch (v.getId()) {

                case R.id.autodesklayoutid:
                    mActivity.getActionBar().setSelectedNavigationItem(1);
                    SettingsFragment.SettingsType.AutoDiscoSetup.show();
                    break;
                case R.id.manualconnectionlayoutid:
                    // Manual connection prompt dialog
                    mActivity.showDialog(14);
                    break;
                default:
                    break;
            }
        }
    };

    public ConnectionPrompt(Activity a) {
        super(a);

        mActivity = a;
        // Has to come before setContentView, because Android refuses window features once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.tablet_connection_type_prompt_dialog);

        LinearLayout autodesklayout = (LinearLayout) findViewById(R.id.autodesklayoutid);
        autodesklayout.setOnClickListener(connection_type_clickHandler);
        LinearLayout manualconnectionlayout = (LinearLayout) findViewById(R.id.manualconnectionlayoutid);
        manualconnectionlayout.setOnClickListener((connection_type_clickHandler));
    }
}
