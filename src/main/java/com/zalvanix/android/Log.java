package com.zalvanix.android;

/** The older screens' log: Android's log, written only in debug builds but for errors. */
public class Log {
	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
