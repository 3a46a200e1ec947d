/*
 * Tablet dialog for adding a connection that swaps between two layouts in one window. prepare
 * shows the RDP/VNC/View type buttons when a Google email is stored or any connection exists;
 * otherwise it shows a chooser between automatic and manual setup. One shared listener dispatches
 * on view id. Manual swaps to the type buttons, automatic opens auto-discovery settings, and each
 * type starts its edit screen and dismisses.
 */
package com.welletro.pocketcloudfree.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.welletro.pocketcloudfree.R;
import com.welletro.pocketcloudfree.RdpEditActivity;
import com.welletro.pocketcloudfree.ViewEditActivity;
import com.welletro.pocketcloudfree.VncEditActivity;
import com.welletro.pocketcloudfree.connection.ConnectionManager;
import com.welletro.pocketcloudfree.fragments.SettingsFragment;
import com.welletro.pocketcloudfree.helper.LogWrapper;
import com.welletro.pocketcloudfree.settings.Settings;
import com.welletro.pocketcloudfree.utils.AppUtils;
import com.welletro.pocketcloudfree.utils.StringUtils;

@SuppressLint("NewApi")
public class AddConnectionDialogTablet extends Dialog {

    /**
     * The Activity itself is kept, not just a Context, because the automatic branch needs its
     * action bar.
     */
    private final Activity mActivity;

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            case R.id.automatic_setup:
                mActivity.getActionBar().setSelectedNavigationItem(1);
                SettingsFragment.SettingsType.AutoDiscoSetup.show();
                dismiss();
                break;
            case R.id.manual_setup:
                LogWrapper.i("Preparing manual setup!");
                // Manual setup does not dismiss. The content is replaced in place, and the new
                // buttons report to this same listener.
                initManualOptions(AddConnectionDialogTablet.this);
                break;
            case R.id.rdp_connection:
                getContext().startActivity(new Intent(RdpEditActivity.class
                        .getName()));
                dismiss();
                break;
            case R.id.vnc_connection:
                getContext().startActivity(new Intent(VncEditActivity.class
                        .getName()));
                dismiss();
                break;
            case R.id.view_connection:
                getContext().startActivity(new Intent(ViewEditActivity.class
                        .getName()));
                dismiss();
                break;
            default:
                break;
            }
        }
    };

    public AddConnectionDialogTablet(Activity context) {
        super(context);
        // A window feature must be requested before any setContentView call, which prepare makes,
        // so this has to come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity = context;
        prepare();
    }

    public void prepare() {
        String googleEmail = Settings.getInstance(getContext())
                .getString(Settings.Key.GoogleEmail);
        int numDevices = ConnectionManager.getInstance(getContext()).getAll()
                .size();
        boolean usingGoogle = !StringUtils.isEmpty(googleEmail);
        // Example: with no stored email and zero connections the chooser appears; with one saved
        // connection the type buttons appear directly.
        boolean hasDevices = numDevices > 0;

        if(usingGoogle || hasDevices) {
            initManualOptions(this);
        } else {
            initSetupChooser(this);
        }
    }

    /**
     * Inflate the VNC, RDP, View types to display.
     */
    @SuppressLint("NewApi")
    private Dialog initManualOptions(Dialog alert) {
        // setContentView replaces any current content, so calling this from the chooser swaps
        // layouts. The ids below are then looked up in the new content.
        alert.setContentView(R.layout.add_connection_manual_dialog);
        alert.findViewById(R.id.rdp_connection).setOnClickListener(listener);
        alert.findViewById(R.id.view_connection).setOnClickListener(listener);
        alert.findViewById(R.id.vnc_connection).setOnClickListener(listener);
        if (AppUtils.isFree()) {
            // In the free build the View button is hidden with GONE so the layout closes the gap.
            // Its click listener stays attached.
            alert.findViewById(R.id.view_connection).setVisibility(View.GONE);
        }
        return alert;
    }

    /**
     * Inflate the layout to decide whether you want to automatically set up
     * something or manually create a connection.
     */
    private Dialog initSetupChooser(Dialog alert) {
        alert.setContentView(R.layout.add_connection_chooser);
        alert.findViewById(R.id.manual_setup).setOnClickListener(listener);
        alert.findViewById(R.id.automatic_setup).setOnClickListener(listener);
        return alert;
    }
}
