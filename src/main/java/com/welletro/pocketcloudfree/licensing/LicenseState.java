/*
 * Integer result codes for license checks: negative values are error conditions, zero and positive
 * values are key states. getState turns a code into a readable name for logging. LicenseChecker
 * treats only KEY_VALID as success.
 */
package com.welletro.pocketcloudfree.licensing;

public class LicenseState
{
    public static final int ERR_INVALID_KEY = -1;
    /**
     * ERR_EXPIRED_KEY (-2) and KEY_EXPIRED (2) are different codes, so callers must compare
     * against the exact constant.
     */
    public static final int ERR_EXPIRED_KEY = -2;
    public static final int ERR_INVALID_AUTH_TOKEN = -3;
    public static final int ERR_LICENSE_COUNT_EXCEEDED = -4;
    public static final int ERR_LICENSE_INACTIVE = -5;
    public static final int KEY_VALID = 0;
    public static final int KEY_GRACE_PERIOD = 1;
    public static final int KEY_EXPIRED = 2;
    public static final int KEY_FEATURE_NOT_SUPPORTED = 3;
    public static final int KEY_INVALID_TYPE = 4;
    public static final int KEY_INVALID_PRODUCT = 5;
    public static final int KEY_INVALID = 6;

    /**
     * Maps each code to its constant name with any ERR_ prefix dropped. For example, -3 gives
     * "INVALID_AUTH_TOKEN", 2 gives "KEY_EXPIRED", and a code with no case, such as 7, keeps the
     * default "UNKNOWN".
     */
    public static String getState(int code)
    {
        String state = "UNKNOWN";
        switch (code)
        {
            case ERR_INVALID_KEY:
                state = "INVALID_KEY";
                break;
            case ERR_EXPIRED_KEY:
                state = "EXPIRED_KEY";
                break;
            case ERR_INVALID_AUTH_TOKEN:
                state = "INVALID_AUTH_TOKEN";
                break;
            case ERR_LICENSE_COUNT_EXCEEDED:
                state = "LICENSE_COUNT_EXCEEDED";
                break;
            case ERR_LICENSE_INACTIVE:
                state = "LICENSE_INACTIVE";
                break;
            case KEY_VALID:
                state = "KEY_VALID";
                break;
            case KEY_GRACE_PERIOD:
                state = "KEY_GRACE_PERIOD";
                break;
            case KEY_EXPIRED:
                state = "KEY_EXPIRED";
                break;
            case KEY_FEATURE_NOT_SUPPORTED:
                state = "KEY_FEATURE_NOT_SUPPORTED";
                break;
            case KEY_INVALID_TYPE:
                state = "KEY_INVALID_TYPE";
                break;
            case KEY_INVALID_PRODUCT:
                state = "KEY_INVALID_PRODUCT";
                break;
            case KEY_INVALID:
                state = "KEY_INVALID";
                break;
        }
        return state;
    }
}
