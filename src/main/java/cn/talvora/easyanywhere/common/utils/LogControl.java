/*
 * Wraps android.util.Log: debug, info and verbose print only while the static flag is on (true
 * until setLogType changes it); warnings and errors always print.
 */
package cn.talvora.easyanywhere.common.utils;

import android.util.Log;

/**
 * Log wrapper. In debug mode every level is printed; otherwise only warnings and errors.
 */
public class LogControl {
	private static boolean debug = true;

	public static void setLogType(boolean aDebug) {
		debug = aDebug;
	}

	public static void d(String tag, String msg) {
		if (debug) {
			// String.valueOf prints a null message as "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (debug) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg, Object data) {
		if (debug) {
			// msg and data are joined by string concatenation, e.g. "count=" and 3 give "count=3".
			Log.i(tag, msg + data);
		}
	}

	public static void v(String tag, String msg) {
		if (debug) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
