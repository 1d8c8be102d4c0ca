package com.zalvotec.ads;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Stand-in for the ad service: interstitial helpers and statistics. There is no ad network, so no
 * interstitial has ever been shown and the statistics say so.
 */
public class AdHelper {
	/** Shows the loading dialog around interstitials; set by the last created activity. */
	public static ProgressDialogController progressDialogController;

	/** Shows a loading dialog and returns it, so that it can be dismissed. */
	public interface ProgressDialogController {
		Dialog show(@NonNull Context context, boolean isIndeterminate);
	}

	/** @return a loader that never loads, as there is no ad network for any ad code */
	public static InterstitialAdLoader getInterstitial(Context context, String adCode) {
		return new InterstitialAdLoader();
	}

	public static String getInterstitialAdStats(Context context) {
		return "no ads, shown=" + getInterstitialAdsShown(context);
	}

	/** @return 0 ms: without ads there is no interval to wait between them */
	public static long getInterstitialAdReshowInterval(Context context) {
		return 0;
	}

	public static boolean interstitialAdReshowIntervalPassed(Context context) {
		return true;
	}

	public static int getInterstitialAdsShown(Context context) {
		return 0;
	}
}
