package com.solvelin.appsupport.payment;

/**
 * Stand-in for the ad service: the ad callbacks from {@link AdManager} to its activity. With no ad
 * network no ad is ever shown, so nothing calls it.
 */
public interface AdManagerEventsListener {
	void onAdShown();
}
