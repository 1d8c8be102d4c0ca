/*
 * Shows a two-button confirmation dialog whose Yes and No buttons each run a Runnable the caller
 * passes in; the one static method builds, creates and shows it in a single call.
 */
package com.calnotro.launcher.apps.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.calnotro.launcher.apps.R;

public class DialogConfirm
{

	/**
	 * Both Runnables are called without a null check, so callers must pass real ones. Dismissing
	 * the dialog with back or an outside touch runs neither of them, because no cancel listener is
	 * set.
	 */
	public static void show(Context ct, String title, String message, final Runnable onOkListener, final Runnable onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ct);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				onOkListener.run();
			}
		}).setNegativeButton(R.string.No, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				onCancelListener.run();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

}
