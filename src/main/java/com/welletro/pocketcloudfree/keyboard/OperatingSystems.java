/*
 * Numeric ids for host operating systems and their display names.
 */
package com.welletro.pocketcloudfree.keyboard;

import com.welletro.pocketcloudfree.helper.LogWrapper;

public class OperatingSystems
{
    public static final int WINDOWS = 0;
    public static final int MAC     = 1;
    public static final int LINUX   = 2;
    public static final int ANDROID = 3;

    /**
     * Holds only the first two names, so an index here matches WINDOWS and MAC only.
     */
    public static final String LIST[] =
        {
                "Windows", "Mac"
        };

    /**
     * LINUX and any unknown id log an error and return null, so callers must handle null.
     */
    public static String getName(int id)
    {
        String returnString = null;

        switch( id )
        {
            case WINDOWS:
                returnString = "Windows";
                break;
            case MAC:
                returnString = "Mac";
                break;
            case ANDROID:
                returnString = "Android";
                break;
            default:
                LogWrapper.e("Unhandled operating system with id " + id);
                break;
        }

        return returnString;
    }
}
