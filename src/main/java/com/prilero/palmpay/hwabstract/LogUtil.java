/*
 * Static wrappers around android.util.Log that forward each verbose, debug, info, warn and error
 * call only while debugFlag is true, so one switch silences all logging routed through this class.
 */
package com.prilero.palmpay.hwabstract;

import android.util.Log;

public class LogUtil {
	/**
	 * Public, static and mutable, so any caller can turn logging off at run time; it starts
	 * enabled.
	 */
	public static boolean debugFlag=true;
	/**
	 * Private constructor keeps the class from being instantiated.
	 */
	private LogUtil(){}
	
	public static void v(String tag, String msg) {
		if (debugFlag)
			Log.v(tag, "" + msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (debugFlag)
			Log.v(tag, "" + msg, tr);
	}

	public static void d(String tag, String msg) {
		if (debugFlag)
			Log.d(tag, "" + msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (debugFlag)
			Log.d(tag, "" + msg, tr);
	}

	public static void i(String tag, String msg) {
		if (debugFlag)
			Log.i(tag, "" + msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (debugFlag)
			Log.i(tag, "" + msg, tr);
	}

	public static void w(String tag, String msg) {
		if (debugFlag)
			Log.w(tag, "" + msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (debugFlag)
			Log.w(tag, "" + msg, tr);
	}

	public static void e(String tag, String msg) {
		if (debugFlag)
			Log.e(tag, "" + msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (debugFlag)
			Log.e(tag, "" + msg, tr);
	}
}
