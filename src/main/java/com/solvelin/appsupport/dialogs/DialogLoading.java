package com.solvelin.appsupport.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Loading dialog: a progress spinner, or a progress bar when the progress is determinate.
 */
public class DialogLoading {

	/** Shows the dialog and returns it, so the caller can dismiss it. */
	public static Dialog show(Context context, boolean isIndeterminate) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(isIndeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(isIndeterminate);
		dialog.show();
		return dialog;
	}
}
