package com.solvelin.appsupport.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.runnables.Runnable1;

/**
 * Yes/No question. The launcher has its own DialogConfirm with two Runnables.
 */
public class DialogConfirm {

	/**
	 * Yes runs onResult with true, No with false; closing the dialog otherwise runs nothing.
	 */
	public static void show(Context context, String title, String message, final Runnable1<Boolean> onResult) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onResult.run(true);
					}
				})
				.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onResult.run(false);
					}
				})
				.show();
	}
}
