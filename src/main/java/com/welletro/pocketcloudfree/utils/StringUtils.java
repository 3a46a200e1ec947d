package com.welletro.pocketcloudfree.utils;

/**
 * String checks shared by the screens, dialogs and connection code.
 */
public class StringUtils {

    /** Characters a file name on the device's storage (FAT formatted cards included) may not hold. */
    private static final String INVALID_FILE_NAME_CHARS = "/\\:*?\"<>|";

    /**
     * True when any of the arguments is null or has no characters, so that callers can go on to
     * use every argument once this returns false. Callers trim user input themselves.
     */
    public static boolean isEmpty(String... args) {
        if (args == null) {
            return true;
        }
        for (String arg : args) {
            if (arg == null || arg.length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the string is null or has no characters.
     */
    public static boolean isEmptyOrNull(String arg) {
        return arg == null || arg.length() == 0;
    }

    /**
     * True when every argument is neither null nor empty.
     */
    public static boolean isNotEmptyOrNull(String... args) {
        return !isEmpty(args);
    }

    /**
     * A name for a new or renamed local file or folder: not empty, not "." or "..", and without
     * path separators, the characters storage cards refuse, or control characters.
     */
    public static boolean isValidLocalFileName(String name) {
        if (isEmptyOrNull(name) || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || c == 0x7f || INVALID_FILE_NAME_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
