package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.calnotro.launcher.apps.helper.Helper;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Function1;

/**
 * Activity helper: start-up, restart, threads, settings, units and theme lookups.
 */
public class AH {

	/**
	 * First call in an activity's onCreate: initialises the themes list (its result is not used
	 * here), through which BaseActivity.loadSettings then maps the theme setting to a style.
	 */
	public static void prepareActivity(Activity activity, Function1<String, Context> themesInitialiser) {
		themesInitialiser.run(activity);
	}

	/**
	 * Restarts the activity as a fresh instance started with the same intent. The new instance gets
	 * no saved Bundle, so BaseActivity.initState reads the restart cache written by
	 * requestRestartActivityPermission.
	 */
	public static void restartActivity(Activity activity) {
		Intent intent = activity.getIntent();
		activity.finish();
		activity.startActivity(intent);
	}

	public static void runOnUiThread(Activity activity, Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	/** Runs the runnable on a new background thread once delayMs have passed. */
	public static void runOnNonUiThread(final Runnable runnable, final long delayMs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					return;
				}
				runnable.run();
			}
		}).start();
	}

	/** The default shared preferences, where all settings live. */
	public static SharedPreferences getSettings(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return true only on the first call for this key; the key is stored as a boolean setting
	 */
	public static boolean setOneTimeSetting(Context context, String key) {
		SharedPreferences settings = getSettings(context);
		if (settings.getBoolean(key, false))
			return false;
		settings.edit().putBoolean(key, true).apply();
		return true;
	}

	/** Opens the store's page of the developer's apps; throws when nothing handles market: links. */
	public static void launchDeveloperMarketUrl(Context context, String developerName) {
		Helper.launchUrl(context, "market://search?q=pub:" + developerName);
	}

	/** @return the status bar height in px, or 0 when the system does not declare one */
	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}

	/** @return the dimension the current theme gives attr, in px; 0 when the theme has none */
	public static int getCurrentThemeAttrDimensionPixelSize(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
	}

	/** @return the colour the current theme gives attr; 0 when the theme has none */
	public static int getColorFromThemeAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** Adds child to parent with the given layout params, at index 0 or at the end. */
	public static void addViewToParent(View child, ViewGroup parent, boolean atIndexZero, ViewGroup.LayoutParams layoutParams) {
		parent.addView(child, atIndexZero ? 0 : -1, layoutParams);
	}

	/** dp to px by the display density, rounded */
	public static int px(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/** Same as {@link #px(Context, float)} */
	public static int pxFromDp(Context context, float dp) {
		return px(context, dp);
	}

	public static String string(Context context, int resId, Object... formatArgs) {
		return context.getString(resId, formatArgs);
	}

	/** @return a new Size of the display in px, in the current orientation */
	public static Size getDeviceSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Size(metrics.widthPixels, metrics.heightPixels);
	}

	/** Sends the app to the background by starting the home screen. */
	public static void minimizeToDesktop(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** @return the innermost cause of e, or e itself when it has none */
	public static Throwable getRootError(Throwable e) {
		while (e.getCause() != null)
			e = e.getCause();
		return e;
	}
}
