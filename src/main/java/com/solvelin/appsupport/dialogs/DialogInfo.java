package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Information dialog with a single button that closes it.
 */
public class DialogInfo {

	/**
	 * Shows title over message with one okText button; callable from any thread, the dialog is
	 * built on the activity's UI thread.
	 */
	public static void showWithInvertedParams(final Activity activity, final CharSequence title, final CharSequence message, final String okText) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(okText, null)
						.show();
			}
		});
	}
}
