package com.zalvotec.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

/**
 * The debug log: android.util.Log with the caller's location as the tag.
 */
public class D {
	public static final String TAG = "D";
	/** Debug logging (v/d) is on once a debuggable context activates it. */
	public static boolean debug = false;

	public static void Activate(Context context) {
		debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/** True on emulators and test hosts, where a developer runs the app. */
	public static boolean isTestDevice(Context context) {
		return debug || "robolectric".equals(Build.FINGERPRINT) || Build.FINGERPRINT.startsWith("generic")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK");
	}

	/** "Class.method():line" of the code that called into D. */
	private static String location() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		for (StackTraceElement e : trace)
			if (!e.getClassName().equals(D.class.getName()))
				return e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1) + "." + e.getMethodName() + "():" + e.getLineNumber();
		return "?";
	}

	public static void w() {
		Log.w(TAG, location());
	}

	public static void w(String msg) {
		Log.w(TAG, location() + " " + msg);
	}

	public static void i() {
		Log.i(TAG, location());
	}

	public static void i(String msg) {
		Log.i(TAG, location() + " " + msg);
	}

	public static void e(String msg) {
		Log.e(TAG, location() + " " + msg);
	}

	public static void v(String msg) {
		if (debug)
			Log.v(TAG, location() + " " + msg);
	}

	public static void d(String msg) {
		if (debug)
			Log.d(TAG, location() + " " + msg);
	}

	public static void printCallers() {
		Log.w(TAG, location() + " called from:\n" + getTrace(1, ""));
	}

	public static String getStandardInfo() {
		return "device=" + Build.MANUFACTURER + " " + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT;
	}

	/** One line: the exception's class and message, and where it was thrown. */
	public static String getExceptionInfo(Throwable t) {
		StackTraceElement[] trace = t.getStackTrace();
		return t.getClass().getSimpleName() + ": " + t.getMessage() + (trace.length > 0 ? " at " + trace[0] : "");
	}

	/**
	 * The caller's stack, skipping skipFrames frames above the caller and keeping only frames whose
	 * class starts with packagePrefix.
	 */
	public static String getTrace(int skipFrames, String packagePrefix) {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		StringBuilder sb = new StringBuilder();
		for (int i = 1 + skipFrames; i < trace.length; i++) {
			if (!trace[i].getClassName().startsWith(packagePrefix))
				continue;
			if (sb.length() > 0)
				sb.append(" < ");
			sb.append(trace[i]);
		}
		return sb.toString();
	}
}
