package com.zalvotec.ads;

/**
 * Stand-in for the ad service: the loader of one interstitial ad unit. There is no ad network, so
 * it stays NOT_LOADED and never tries a preload.
 */
public class InterstitialAdLoader {
	/** Load state of the ad; with no ad network it never leaves NOT_LOADED. */
	public enum State {
		NOT_LOADED
	}

	/** Interstitial life-cycle callbacks. */
	public interface InterstitialAdEventsListener {
		/** @return false to keep the ad from opening */
		boolean onInterstitialAdBeforeOpened();

		void onInterstitialAdOpened();

		void onInterstitialAdLeftApplication();

		/** @param proposedFinishFlag an Activity result code, RESULT_OK when the ad ended normally */
		void onInterstitialAdFinished(int proposedFinishFlag);
	}

	/** Forwards every callback to the wrapped listener; subclasses add to single callbacks. */
	public static class InterstitialAdEventsWrapper implements InterstitialAdEventsListener {
		protected final InterstitialAdEventsListener wrapped;

		public InterstitialAdEventsWrapper(InterstitialAdEventsListener wrapped) {
			this.wrapped = wrapped;
		}

		@Override
		public boolean onInterstitialAdBeforeOpened() {
			return wrapped.onInterstitialAdBeforeOpened();
		}

		@Override
		public void onInterstitialAdOpened() {
			wrapped.onInterstitialAdOpened();
		}

		@Override
		public void onInterstitialAdLeftApplication() {
			wrapped.onInterstitialAdLeftApplication();
		}

		@Override
		public void onInterstitialAdFinished(int proposedFinishFlag) {
			wrapped.onInterstitialAdFinished(proposedFinishFlag);
		}
	}

	public String _lastErrorDesc = "no ad network";

	public State getState() {
		return State.NOT_LOADED;
	}

	public int getPreloadAttempts() {
		return 0;
	}
}
