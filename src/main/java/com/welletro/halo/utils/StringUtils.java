package com.welletro.halo.utils;

/**
 * 
 * This class filter out a set of generalize helper functions and get call 
 * at any time
 */
public class StringUtils {

    /**
     * Returns true if the string is null or contains only whitespace
     * @param arg
     * @return
     */
    public static boolean isEmpty(String arg) {
        // Whitespace-only strings count as empty, since trim strips characters up to U+0020.
        return (arg == null || arg.trim().length() == 0);
    }
}
