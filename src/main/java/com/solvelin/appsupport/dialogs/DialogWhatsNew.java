package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Runnable1;

/**
 * "What's new" dialog after an update. Showing it records the installed version code in the
 * setting "sett_whatsnew_on" and in BaseApplication.settWhatsNewOn, so it is not shown again for
 * that version.
 */
public class DialogWhatsNew {

	/** contentFiller adds the dialog's content to its vertical LinearLayout. */
	public static void show(Activity activity, Runnable1<LinearLayout> contentFiller) throws PackageManager.NameNotFoundException {
		int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = AH.px(activity, 16);
		content.setPadding(padding, padding, padding, padding);
		contentFiller.run(content);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(content);

		new AlertDialog.Builder(activity)
				.setView(scroll)
				.setPositiveButton(R.string.Ok, null)
				.show();

		AH.getSettings(activity).edit().putInt("sett_whatsnew_on", versionCode).apply();
		((BaseApplication) activity.getApplication()).settWhatsNewOn = versionCode;
	}
}
