// Stand-in for com.android.vending.licensing.LicenseChecker of the Android market licensing
// library (LVL), which asks the market app whether this user bought the application. There is no
// market on this machine: every check answers not licensed, on a thread of its own as the market's
// answer would come.
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Thread("LicenseCheckerStandIn") {
            @Override
            public void run() {
                callback.dontAllow();
            }
        }.start();
    }

    /** Unbinds from the market service; nothing is bound here. */
    public synchronized void onDestroy() {
    }
}
