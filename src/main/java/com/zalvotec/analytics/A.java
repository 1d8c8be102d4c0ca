package com.zalvotec.analytics;

import android.app.Activity;
import android.content.Context;

import com.zalvotec.debug.D;

/**
 * Stand-in for the analytics service: sends nothing anywhere; each event is written to the debug
 * log through {@link D}.
 */
public class A {
	/** Starts the session; analyticsEnabled is the user's "sett_enableanalytics" setting. */
	public static void contextStart(Context context, boolean analyticsEnabled, boolean dryRun) {
		log("context start", "enabled=" + analyticsEnabled + ", dryRun=" + dryRun);
	}

	private static void log(String category, String event) {
		D.i("analytics " + category + ": " + event);
	}

	public static void sendDebugEvent(String action, String label) {
		log("debug", action + " / " + label);
	}

	public static void sendBehaviorEvent(String action, String label) {
		log("behavior", action + " / " + label);
	}

	public static void sendBehaviorEvent(String action, String label, int value, float sampleRate) {
		log("behavior", action + " / " + label + " / " + value + " (sample rate " + sampleRate + ")");
	}

	public static void sendAdEvent(String action, String label, int value, float sampleRate) {
		log("ad", action + " / " + label + " / " + value + " (sample rate " + sampleRate + ")");
	}

	/** Buckets a count into a power-of-two range label: "0", "1", "2-3", "4-7", "8-15", ... */
	public static String getHumanReadableRange(int count) {
		if (count <= 1)
			return String.valueOf(count);
		int low = Integer.highestOneBit(count);
		return low + "-" + (2 * low - 1);
	}

	public static void activityStart(Activity activity) {
		log("activity start", activity.getClass().getSimpleName());
	}

	public static void activityResume() {
		log("activity resume", "");
	}

	public static void activityPause() {
		log("activity pause", "");
	}

	public static void activityStop(Activity activity) {
		log("activity stop", activity.getClass().getSimpleName());
	}

	/** Nothing is queued, as nothing is sent. */
	public static void dispatch() {
		log("dispatch", "nothing to send");
	}
}
