/*
 * Wraps android.util.Log with matching method signatures. Each call does nothing unless
 * BuildConfig.DEBUG is true, so release builds write no log lines. Callers still build the tag and
 * message before the check runs.
 */
package com.syvitix.androidnmw5;

/**
 * The app's log: android.util.Log, silent unless BuildConfig.DEBUG.
 */
public class Log {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.w(tag, msg);
		}
	}

	/**
	 * Logs the throwable's stack trace under the tag, with no message.
	 */
	public static void w(String tag, Throwable x) {
		if (BuildConfig.DEBUG) {
			android.util.Log.w(tag, x);
		}
	}

	public static void w(String tag, String msg, Throwable x) {
		if (BuildConfig.DEBUG) {
			android.util.Log.w(tag, msg, x);
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable x) {
		if (BuildConfig.DEBUG) {
			android.util.Log.e(tag, msg, x);
		}
	}
}
