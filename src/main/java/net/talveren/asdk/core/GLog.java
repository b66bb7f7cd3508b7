/*
 * Wraps android.util.Log and passes each message through String.valueOf. A null message, including
 * a null exception message, is therefore logged as the text null instead of reaching Log as null.
 */
package net.talveren.asdk.core;

import android.util.Log;

/**
 * The SDK's logging, over android.util.Log.
 */
public class GLog {
	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void printStackTrace(String tag, Exception e) {
		Log.e(tag, String.valueOf(e.getMessage()), e);
	}
}
