/*
 * Wraps android.util.Log. The one-argument methods use the fixed tag DMRC and prefix the message
 * with the caller's file, method and line, read from a new Throwable's stack trace. e and w always
 * log, while i, d and v log only when the public debug flag is true. The two-argument overloads
 * pass the tag and text through unchanged, and d and i apply the same debug check.
 */
package com.elvator.support;

public class Log {
	private static String TAG = "DMRC";

	public static boolean debug = false;

	public static boolean isDebuggable(){
		return debug;
	}

	/**
	 * Index 0 is the wrapper method that created the Throwable and index 1 is its caller, giving
	 * output such as "[Foo.java]/[bar]:[42] : msg". This only holds when the call comes straight
	 * from one of the one-argument methods.
	 */
	private static String getMethodNames(StackTraceElement[] sElements, String msg) {
		return String.format("[%s]/[%s]:[%d] : %s", sElements[1].getFileName(),
				sElements[1].getMethodName(), sElements[1].getLineNumber(), msg);
	}

	public static void e(String e) {
		StackTraceElement[] elements = (new Throwable()).getStackTrace();
		android.util.Log.e(TAG, getMethodNames(elements, e));
	}

	public static void i(String i) {
		// The flag is checked before the stack trace is built, so a disabled level costs no
		// Throwable.
		if (!isDebuggable())
			return;

		StackTraceElement[] elements = (new Throwable()).getStackTrace();
		android.util.Log.i(TAG, getMethodNames(elements, i));
	}

	public static void d(String d) {
		if (!isDebuggable())
			return;

		StackTraceElement[] elements = (new Throwable()).getStackTrace();
		android.util.Log.d(TAG, getMethodNames(elements, d));
	}

	public static void v(String v) {
		if (!isDebuggable())
			return;

		StackTraceElement[] elements = (new Throwable()).getStackTrace();
		android.util.Log.v(TAG, getMethodNames(elements, v));
	}

	public static void w(String w) {
		StackTraceElement[] elements = (new Throwable()).getStackTrace();
		android.util.Log.w(TAG, getMethodNames(elements, w));
	}

	public static void d(String tag, String s) {
		if (isDebuggable())
			android.util.Log.d(tag, s);
	}

	public static void e(String tag, String s) {
		android.util.Log.e(tag, s);
	}

	public static void i(String tag, String s) {
		if (isDebuggable())
			android.util.Log.i(tag, s);
	}
}
