/*
 * Shows a rate-the-app question as a DialogFragment: show hands a new instance to the activity's
 * support fragment manager under the tag "feedback", and onCreateDialog then builds the
 * AlertDialog whose Yes button opens the store.
 */
package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.calnotro.launcher.apps.helper.Helper;
import com.solvelin.appsupport.R;

/**
 * Asks the user to rate the app: Yes opens this app's page in the store, No closes the dialog.
 */
public class DialogFeedbackFragment extends DialogFragment {

	public static void show(FragmentActivity activity) {
		// Since the fragment manager holds the dialog, it is rebuilt through onCreateDialog when
		// the activity is recreated.
		new DialogFeedbackFragment().show(activity.getSupportFragmentManager(), "feedback");
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_title)
				.setMessage("Do you like this app? Please rate it in the store.")
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity's own package name selects which app's store page opens.
						Helper.launchMarketUrl(getActivity(), getActivity().getPackageName());
					}
				})
				.setNegativeButton(R.string.No, null)
				.create();
	}
}
