// Stand-in for com.verizon.vcast.apps.LicenseAuthenticator of the VCAST apps market: this
// device holds no VCAST licence, so every check answers 52 (licence not found).
package com.verizon.vcast.apps;

import android.content.Context;

public class LicenseAuthenticator {
    private static final int LICENSE_NOT_FOUND = 52;

    public LicenseAuthenticator(Context context) {
    }

    public int checkLicense(String keyword) {
        return LICENSE_NOT_FOUND;
    }
}
