/*
 * Walks through the drawer's language spinner in MainActivity against a local Host serving stub
 * images. Choosing a language saves it in settings and restarts the activity in that locale. The
 * restart helper follows the relaunch intent into a new activity each time. Choosing the
 * translation entry opens a dialog that edits a string, and the edited title shows after the next
 * restart.
 */
package com.solvelin.appsupport.adapter;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.calnotro.launcher.apps.MainActivity;
import com.calnotro.launcher.apps.stubs.Host;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguagesAdapterTest {
	@Test
	public void drawerSpinnerChangesLanguageAndEditsTranslation() throws Exception {
		// The host is closed by try-with-resources even when an assertion fails.
		try (Host host = new Host(new File("stubs/images"))) {
			MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
			Spinner spinner = first.fragDrawer.getView().findViewById(R.id.language_spinner);
			List<String> codes = new ArrayList<>();
			for (int i = 0; i < spinner.getCount(); i++)
				codes.add(((Languages.Language) spinner.getItemAtPosition(i)).code);
			// The spinner lists language codes in this order, including an entry with an empty
			// code; merely building the spinner must not restart the activity.
			assertEquals(Arrays.asList("en", "x-translation", "de", "", "es", "fr"), codes);
			assertFalse(first.isFinishing());

			// Selecting German saves "de" under sett_language and restarts into the German locale.
			// The current language then moves to the top of the spinner.
			spinner.setSelection(codes.indexOf("de"));
			MainActivity german = restarted(first);
			assertEquals("de", AH.getSettings(german).getString("sett_language", null));
			assertEquals("de", german.getResources().getConfiguration().locale.getLanguage());
			spinner = german.fragDrawer.getView().findViewById(R.id.language_spinner);
			assertEquals("de", ((Languages.Language) spinner.getItemAtPosition(0)).code);
			assertFalse(german.isFinishing());

			// Selecting position 1 is expected to open the translation dialog. Choosing the
			// app_title key fills the text field with the current title.
			spinner.setSelection(1);
			ShadowLooper.idleMainLooper();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			Spinner names = find(dialog.getWindow().getDecorView(), Spinner.class);
			for (int i = 0; i < names.getCount(); i++)
				if (names.getItemAtPosition(i).equals("app_title"))
					names.setSelection(i);
			ShadowLooper.idleMainLooper();
			EditText text = find(dialog.getWindow().getDecorView(), EditText.class);
			assertEquals("Calnotro Images", text.getText().toString());
			text.setText("Meine Bilder");
			// Confirming saves the edit and restarts; the rebuilt activity's toolbar must show the
			// new title.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("Meine Bilder", restarted(german).menuToolbar.getTitle().toString());
		}
	}

	/**
	 * Idles so the restart runs, checks the old activity is finishing, and builds a new
	 * MainActivity from the intent it started, so the extras it passed are kept.
	 */
	private static MainActivity restarted(MainActivity activity) {
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search that returns the first view of the given type, checking the view itself
	 * before its children, or null when none matches.
	 */
	private static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
