// Stand-in for com.android.vending.licensing.LicenseCheckerCallback of the Android market
// licensing library (LVL): how LicenseChecker.checkAccess answers.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    /** The application is licensed. */
    void allow();

    /** The application is not licensed. */
    void dontAllow();

    /** The check could not be made. */
    void applicationError(ApplicationErrorCode errorCode);

    enum ApplicationErrorCode {
        INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS,
        INVALID_PUBLIC_KEY, MISSING_PERMISSION
    }
}
