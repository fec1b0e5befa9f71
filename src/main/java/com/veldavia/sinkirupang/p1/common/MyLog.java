/*
 * Static wrappers over android.util.Log that drop every message unless the shared log flag is
 * true.
 */
package com.veldavia.sinkirupang.p1.common;

import android.util.Log;

/**
 * Writes to android.util.Log while log is true.
 */
public class MyLog {
	/**
	 * The flag is public and starts false, so callers must set it to see any output, and setting
	 * it applies to the whole process.
	 */
	public static boolean log = false;

	public static void d(String tag, String msg) {
		if (log) Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (log) Log.e(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (log) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (log) Log.w(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (log) Log.v(tag, msg);
	}
}
