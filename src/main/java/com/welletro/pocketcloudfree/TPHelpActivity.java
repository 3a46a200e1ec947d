/*
 * Shows the touch pointer help screen without a title bar, using the tablet layout when
 * DeviceUtils reports a tablet and the phone layout otherwise.
 */
package com.welletro.pocketcloudfree;

import android.os.Bundle;
import android.view.Window;

import com.welletro.pocketcloudfree.licensing.AuthorizedActivity;
import com.welletro.pocketcloudfree.utils.DeviceUtils;

public class TPHelpActivity extends AuthorizedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (DeviceUtils.isTablet()) {
            setContentView(R.layout.tablet_tp_help);
        } else {
            setContentView(R.layout.tp_help);
        }
    }
}
