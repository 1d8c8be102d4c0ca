/*
 * Checks that two confirm dialogs call back the right way for each button: the launcher's
 * DialogConfirm, which takes one Runnable per answer, and the library's DialogConfirm, which
 * passes a Boolean to one Runnable1. Every callback appends to a shared list, so one assertion at
 * the end checks both the values and their order.
 */
package com.calnotro.launcher.apps.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.calnotro.launcher.apps.MainActivity;
import com.solvelin.appsupport.runnables.Runnable1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DialogConfirmTest {
	@Test
	public void yesAndNoRunTheirActions() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final List<Object> runs = new ArrayList<>();
		// The positive button is clicked in the first pass and the negative in the second, so the
		// expected list is "ok", true, "cancel", false.
		for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
			DialogConfirm.show(activity, "Launcher", "?", new Runnable() {
				@Override
				public void run() { runs.add("ok"); }
			}, new Runnable() {
				@Override
				public void run() { runs.add("cancel"); }
			});
			click(button);
			com.solvelin.appsupport.dialogs.DialogConfirm.show(activity, "Confirm delete", "?", new Runnable1<Boolean>() {
				@Override
				public void run(Boolean yes) { runs.add(yes); }
			});
			click(button);
		}
		assertEquals(Arrays.<Object>asList("ok", true, "cancel", false), runs);
	}

	/**
	 * Works on the dialog shown last, so it must be called right after each show. It checks the
	 * button label ("Yes" or "No") before clicking, then idles the main looper so any callback
	 * posted by the click runs before the next dialog opens.
	 */
	private static void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "Yes" : "No", dialog.getButton(button).getText().toString());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}
}
