/*
 * Writes messages to the Android log under one fixed tag, with one public method per level, each
 * routed through logIt. The Throwable overloads log the message and then each stack frame as its
 * own entry at the same level. The exception's type and message are not written.
 */
package com.welletro.halo.utils;

/**
 * Logging helper writing to the Android log
 */
public class Log {

    /**
     * Every entry uses this tag, so filtering the log by it shows all messages from these helpers.
     */
    private static final String TAG = "Halo";

    /**
     * Enumeration of the various log levels
     */
    private static enum Level {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    // ---------------------------------

    private static void logIt(Level level, String message)
    {
        switch (level)
        {
            case VERBOSE:
                android.util.Log.v(TAG, message);
                break;
            case DEBUG:
                android.util.Log.d(TAG, message);
                break;
            case INFO:
                android.util.Log.i(TAG, message);
                break;
            case WARN:
                android.util.Log.w(TAG, message);
                break;
            // ERROR is handled by the default branch, so any level not matched above is logged as
            // an error.
            default:
                android.util.Log.e(TAG, message);
        }
    }

    // ---------------------------------

    public static void d(String message)
    {
        logIt(Level.DEBUG, message);
    }

    // ---------------------------------

    public static void v(String message) {
        logIt(Level.VERBOSE, message);
    }

    // ---------------------------------

    public static void i(String message) {
        logIt(Level.INFO, message);
    }

    // ---------------------------------

    public static void w(String message) {
        logIt(Level.WARN, message);
    }

    // ---------------------------------

    public static void e(String message) {
        logIt(Level.ERROR, message);
    }

    // ---------------------------------

    public static void w(String message, Throwable throwable)
    {
        logIt(Level.WARN, message);
        // Each frame becomes a separate entry; a null throwable makes getStackTrace throw
        // NullPointerException.
        for(StackTraceElement elm: throwable.getStackTrace())
        {
            logIt(Level.WARN,elm.toString());
        }
    }

    // ---------------------------------

    public static void v(String message, Throwable throwable)
    {
        logIt(Level.VERBOSE, message);
        for(StackTraceElement elm: throwable.getStackTrace())
        {
            logIt(Level.VERBOSE,elm.toString());
        }
    }

    // ---------------------------------

    public static void e(String message, Throwable throwable) {
        logIt(Level.ERROR, message);
        for(StackTraceElement elm: throwable.getStackTrace())
        {
            logIt(Level.ERROR,elm.toString());
        }
    }

}
