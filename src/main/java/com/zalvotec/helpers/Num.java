package com.zalvotec.helpers;

/**
 * Number helpers: rounding for display and clamping.
 */
public class Num {
	/** @return value rounded half up to the given number of decimals, e.g. round(1.25f, 1) is "1.3" */
	public static String round(float value, int decimals) {
		return Str.format("%." + decimals + "f", value);
	}

	public static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
