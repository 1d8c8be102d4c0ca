package com.solvelin.appsupport.payment;

import android.app.Activity;
import android.content.Intent;

import com.zalvotec.debug.D;

/**
 * Stand-in for the in-app billing service: there is no store to connect to, so the user stays
 * unpaid and no activity result is ever a purchase.
 */
public class InAppBillingHelper {
	public static void startSetup(Activity activity) {
		D.i("no billing service: unpaid");
	}

	/** @return false: no purchase flow is ever started, so no result is a purchase result */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static void dispose() {
		D.i("no billing service to release");
	}
}
