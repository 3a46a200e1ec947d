package com.welletro.pocketcloudfree.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welletro.pocketcloudfree.Conf;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Wraps the standard Android log and filters messages by the
 * log levels enabled in Conf.
 */
public class LogWrapper {
	// Tag to be used for identifying logs from this app
	final static String app_name = "PocketCloud";

	/**
	 * Verbose log message.
	 */
	public static void v(String msg) {
		// Every method here drops the message when its level is off in Conf. A null message is
		// dropped as well, even when a Throwable is passed.
		if (!Conf.LOG_VERBOSE_ENABLED) return;
		if (msg != null) Log.v(app_name, msg);
	}
	
	/**
	 * Verbose log message with stack trace..
	 */
	public static void v(String msg, Throwable tb) {
		if (!Conf.LOG_VERBOSE_ENABLED) return;
		if (msg != null) Log.v(app_name, msg, tb);
	}
	
	/**
	 * Info log message.
	 */
	public static void i(String msg) {
		if (!Conf.LOG_INFO_ENABLED) return;
		if (msg != null) Log.i(app_name, msg);
	}
	
	/**
	 * Info log message with stack trace.
	 */
	public static void i(String msg, Throwable tb) {
		if (!Conf.LOG_INFO_ENABLED) return;
		if (msg != null) Log.i(app_name, msg, tb);
	}
	
	/**
	 * Error log message.
	 */
	public static void e(String msg) {
		if (!Conf.LOG_ERROR_ENABLED) return;
		if (msg != null) Log.e(app_name, msg);
	}
	
	/**
	 * Error log message with stack trace.
	 */
	public static void e(String msg, Throwable tb) {
		if (!Conf.LOG_ERROR_ENABLED) return;
		if (msg != null) Log.e(app_name, msg, tb);
	}
	
	/**
	 * Warning log message.
	 */
	public static void w(String msg) {
		if (!Conf.LOG_WARNING_ENABLED) return;
		if (msg != null) Log.w(app_name, msg);
	}
	
	/**
	 * Warning log message with stack trace.
	 */
	public static void w(String msg, Throwable tb) {
		if (!Conf.LOG_WARNING_ENABLED) return;
		if (msg != null) Log.w(app_name, msg, tb);
	}

	/**
	 * Debug log message.
	 */
	public static void d(String msg) {
		if (!Conf.LOG_DEBUG_ENABLED) return;
		if (msg != null) Log.d(app_name, msg);
	}
	
	/**
	 * Debug log message with stack trace.
	 */
	public static void d(String msg, Throwable tb) {
		if (!Conf.LOG_DEBUG_ENABLED) return;
		if (msg != null) Log.d(app_name, msg, tb);
	}
	
	/**
	 * Log an exception.
	 */
	public static void exception(Exception exception) {
		// The whole stack trace goes out as one error entry, so it follows the error flag.
		if (!Conf.LOG_ERROR_ENABLED) return;
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		exception.printStackTrace(printWriter);
		String stacktrace = writer.toString();
		printWriter.close();
		e(stacktrace);
	}
	
	/**
	 * Updates log-related variables from app preferences.
	 */
	public static void setLogEnablesFromPreferences(Context ctx) {
		// The current Conf values serve as defaults, so a level with no stored preference keeps
		// its built-in setting.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		Conf.LOG_VERBOSE_ENABLED = prefs.getBoolean("log_wrapper_verbose",
												Conf.LOG_VERBOSE_ENABLED);
		Conf.LOG_INFO_ENABLED = prefs.getBoolean("log_wrapper_info",
											 Conf.LOG_INFO_ENABLED);
		Conf.LOG_ERROR_ENABLED = prefs.getBoolean("log_wrapper_error",
											  Conf.LOG_ERROR_ENABLED);
		Conf.LOG_WARNING_ENABLED = prefs.getBoolean("log_wrapper_warning",
												Conf.LOG_WARNING_ENABLED);
		Conf.LOG_DEBUG_ENABLED = prefs.getBoolean("log_wrapper_debug",
											  Conf.LOG_DEBUG_ENABLED);

		// Writes all five levels back so every key exists afterwards, and clears
		// change_log_wrapper_settings. commit() blocks until the write finishes.
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("log_wrapper_verbose", Conf.LOG_VERBOSE_ENABLED);
		edit.putBoolean("log_wrapper_info", Conf.LOG_INFO_ENABLED);
		edit.putBoolean("log_wrapper_error", Conf.LOG_ERROR_ENABLED);
		edit.putBoolean("log_wrapper_warning", Conf.LOG_WARNING_ENABLED);
		edit.putBoolean("log_wrapper_debug", Conf.LOG_DEBUG_ENABLED);
		edit.putBoolean("change_log_wrapper_settings", false);
		edit.commit();
	}
}
