package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvotec.ads.InterstitialAdLoader;
import com.zalvotec.debug.D;

/**
 * Stand-in for the ad service: the banner and interstitial ad controller of an activity. There is
 * no ad network, so nothing is preloaded or shown: the banner holder stays empty and hidden, and
 * interstitials are only "potentially enabled" when the user's "sett_show_ads" setting is on.
 */
public class AdManager {
	private final Activity activity;
	private LinearLayout bannerAdHolder;
	private boolean showAds;

	public AdManager(Activity activity, AdManagerEventsListener listener) {
		this.activity = activity;
		reset();
	}

	public void preloadInterstitialAdIfAppropriate() {
		D.i("no ad network: no interstitial preloaded");
	}

	public void showInstallTimeInterstitialAdIfAppropriate(InterstitialAdLoader.InterstitialAdEventsListener listener) {
		D.i("no ad network: no install-time interstitial");
	}

	public void setBannerAdHolder(LinearLayout holder) {
		bannerAdHolder = holder;
	}

	/** No banner to show, paid or not: the holder is emptied and hidden. */
	public void updateBannerAdWithIAPCheck() {
		if (bannerAdHolder != null) {
			bannerAdHolder.removeAllViews();
			bannerAdHolder.setVisibility(View.GONE);
		}
	}

	/** @return false: nothing is ever preloaded, so no interstitial is shown */
	public boolean showInterstitialAdIfPreloaded(InterstitialAdLoader.InterstitialAdEventsListener listener) {
		return false;
	}

	public void onResume() {
		D.i("no ad network: no ad to resume");
	}

	public void onPause() {
		D.i("no ad network: no ad to pause");
	}

	public void onDestroyView() {
		bannerAdHolder = null;
	}

	/** Reads the ad setting again after it changed. */
	public void reset() {
		showAds = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sett_show_ads", false);
	}

	/** @return null: there is no ad unit without an ad network */
	public String getInterstitialAdCode() {
		return null;
	}

	public boolean areInterstitialsPotentiallyEnabled() {
		return showAds;
	}

	public boolean canShowInstallTimeInterstitial() {
		return false;
	}
}
