/*
 * Robolectric tests that drive MainActivity through its life cycle and check what a user would
 * see. They cover the permission dialog, drawer and gallery, recreation and trimming, settings and
 * the theme restart, store links, the what's-new dialog, queued permission requests, parcelled
 * request callbacks and the back press. Each test opens a Host over an image folder in
 * try-with-resources and checks the activity's fields, the gallery adapter and the shadows.
 * Permission state is set on the shadow application, and answer() reports the matching result.
 */
package com.calnotro.launcher.apps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calnotro.launcher.apps.stubs.Host;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.TranslationDialogPreference;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter.Item.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A path relative to the working directory of the test run; the first test expects six of its
	 * files to show up as gallery items.
	 */
	static final File IMAGES = new File("stubs/images");
	/**
	 * Tests deny this set on the shadow application before open() so that the activity asks for
	 * it, and grant it before answering.
	 */
	static final String[] STORAGE = BaseActivity.permission.READ_WRITE_EXTERNAL_STORAGE;

	/**
	 * setup() runs create, start and resume; the controller is returned so that tests can go on to
	 * pause, recreate or destroy.
	 */
	static ActivityController<MainActivity> open() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Builds a new list each call, so a list taken before a recreation can be compared with one
	 * taken after it.
	 */
	static List<SearchGalleryAdapter.Item> items(MainActivity a) {
		SearchGalleryAdapter adapter = (SearchGalleryAdapter) ((GridView) a.findViewById(R.id.gallery)).getAdapter();
		List<SearchGalleryAdapter.Item> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	/**
	 * The non-empty check is needed because allMatch is true on an empty list, which would pass
	 * before the search has produced any item.
	 */
	static boolean allLoaded(MainActivity a) throws InterruptedException {
		return Host.waitUntil(() -> !items(a).isEmpty() && items(a).stream().allMatch(i -> i.status == Status.LOADED), 20000);
	}

	/**
	 * Joins the text of every TextView below v, depth first and one per line; a title and a
	 * message give "title\nmessage\n".
	 */
	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void mainScreenOpensWithToolbarDrawerAndGallery() throws Exception {
		try (Host host = new Host(IMAGES)) {
			// first run: the storage permission is granted in the app's own dialog
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
			MainActivity a = open().get();
			// The grant is made before the answer, so the activity's own checks agree with the
			// granted result it receives.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
			answer(a, PackageManager.PERMISSION_GRANTED);
			assertEquals(a.getString(R.string.app_title), a.menuToolbar.getTitle().toString());
			assertSame(a.fragDrawer, a.getSupportFragmentManager().findFragmentById(R.id.drawer_layout));
			assertNotNull(a.fragDrawer.getView());
			// Clicks the toolbar's ImageButton whose drawable is the navigation icon, which opens
			// the drawer.
			for (int i = 0; i < a.menuToolbar.getChildCount(); i++)
				if (a.menuToolbar.getChildAt(i) instanceof ImageButton
						&& ((ImageButton) a.menuToolbar.getChildAt(i)).getDrawable() == a.menuToolbar.getNavigationIcon())
					a.menuToolbar.getChildAt(i).performClick();
			// Runs a second of looper time and one draw pass of the window on an off-screen
			// bitmap, then idles whatever that posted before the drawer is checked.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			View decor = a.getWindow().getDecorView();
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.fragDrawer.isDrawerOpen());

			assertTrue(allLoaded(a));
			assertEquals("mediaquery", a.fragContent.getActiveSearchProviderName());
			// Cutting at the last dot needs every file in the folder to have an extension.
			List<String> names = new ArrayList<>();
			for (String f : host.folder.list())
				names.add(f.substring(0, f.lastIndexOf('.')));
			for (SearchGalleryAdapter.Item item : items(a)) {
				assertTrue(item.title, names.contains(item.title));
				assertNotNull(item.getDrawable());
			}
			// the images of at least 640x480, each once
			assertEquals(6, items(a).size());
		}
	}

	@Test
	public void recreationKeepsGalleryAndTrimUnloadsFarThumbs() throws Exception {
		// Copies each image three times under index-prefixed names, e.g. 0<name>, n<name> and
		// 2n<name> for n images. The names stay unique and the grid reaches past its visible rows.
		File dir = Files.createTempDirectory("many").toFile();
		File[] images = IMAGES.listFiles();
		for (int i = 0; i < 3 * images.length; i++)
			Files.copy(images[i % images.length].toPath(), new File(dir, i + images[i % images.length].getName()).toPath());
		try (Host host = new Host(dir)) {
			ActivityController<MainActivity> c = open();
			assertTrue(allLoaded(c.get()));
			List<SearchGalleryAdapter.Item> before = items(c.get());

			// A recreation must give back the same items in the same order, the same provider, and
			// thumbnails that load again.
			c.recreate();
			MainActivity b = c.get();
			assertEquals(before, items(b));
			assertEquals("mediaquery", b.fragContent.getActiveSearchProviderName());
			assertTrue(allLoaded(b));

			// RUNNING_LOW must leave even the last item loaded. RUNNING_CRITICAL must keep every
			// item up to this position loaded and return the last item to PENDING.
			int last = ((GridView) b.findViewById(R.id.gallery)).getLastVisiblePosition();
			int count = items(b).size();
			b.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
			assertEquals(Status.LOADED, items(b).get(count - 1).status);
			b.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
			for (int i = 0; i <= last; i++)
				assertEquals(Status.LOADED, items(b).get(i).status);
			assertEquals(Status.PENDING, items(b).get(count - 1).status);
		}
	}

	@Test
	public void settingsOpenFromDrawerAndMenuAndThemeChangeRestartsWithState() throws Exception {
		try (Host host = new Host(IMAGES)) {
			ActivityController<MainActivity> c = open();
			MainActivity a = c.get();
			// Both the drawer button and the toolbar menu must start SettingsActivity for a result
			// with the SETTINGS request code.
			a.findViewById(R.id.actionSettings).performClick();
			IntentForResult fromDrawer = shadowOf(a).getNextStartedActivityForResult();
			assertTrue(a.menuToolbar.getMenu().performIdentifierAction(R.id.actionSettings, 0));
			IntentForResult fromMenu = shadowOf(a).getNextStartedActivityForResult();
			for (IntentForResult f : new IntentForResult[]{fromDrawer, fromMenu}) {
				assertEquals(SettingsActivity.class.getName(), f.intent.getComponent().getClassName());
				assertEquals(BaseActivity.RequestCode.SETTINGS, f.requestCode);
			}

			c.pause().stop();
			// Settings is built from the very intent that the menu sent, while the main activity
			// stays stopped behind it.
			SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, fromMenu.intent).setup().get();
			ListPreference theme = (ListPreference) s.findPreference("sett_theme");
			assertEquals(2, theme.getEntries().length);
			assertTrue(((ListPreference) s.findPreference("sett_language")).getEntries().length > 0);
			assertTrue(s.findPreference("user_translation") instanceof TranslationDialogPreference);
			assertTrue(((CheckBoxPreference) s.findPreference("sett_require_quality")).isChecked());
			// A theme change alone must not finish the main activity; it takes effect only once
			// the settings result comes back.
			theme.setValue("dark");
			assertFalse(a.isFinishing());

			// The result and the resume make the activity finish and start a new MainActivity,
			// which must come up recreated, dark and open.
			shadowOf(a).receiveResult(fromMenu.intent, Activity.RESULT_OK, null);
			c.restart().resume();
			assertTrue(a.isFinishing());
			Intent restart = shadowOf(a).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
			MainActivity b = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
			assertTrue(b.state.recreated);
			assertEquals("dark", b.currentTheme);
			assertFalse(b.isFinishing());
			// a restart cache that can't be read gives a fresh state
			b.requestRestartActivityPermission(confirmed -> new File(b.getCacheDir(), "STATE_FILE.tmp").delete());
			assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().state.recreated);
		}
	}

	@Test
	public void drawerMoreAppsAndRateOpenTheStore() throws Exception {
		try (Host host = new Host(IMAGES)) {
			MainActivity a = open().get();
			assertEquals(View.GONE, a.findViewById(R.id.actionNewTab).getVisibility());
			a.findViewById(R.id.more_apps).performClick();
			assertEquals(Uri.parse("market://search?q=pub:" + a.getString(R.string.market_developers_name_escaped)),
					shadowOf(a).getNextStartedActivity().getData());

			// The feedback dialog's positive button must close it and open this package's store
			// page; the wait lets the dismissal finish first.
			a.findViewById(R.id.rating_stars_container).performClick();
			Host.waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("feedback") != null, 5000);
			AlertDialog feedback = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("feedback")).getDialog();
			assertTrue(feedback.isShowing());
			feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.waitUntil(() -> !feedback.isShowing(), 5000);
			assertEquals(Uri.parse("market://details?id=" + a.getPackageName()), shadowOf(a).getNextStartedActivity().getData());
		}
	}

	@Test
	public void whatsNewShownOnceAfterUpgrade() throws Exception {
		try (Host host = new Host(IMAGES)) {
			Context app = RuntimeEnvironment.getApplication();
			int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
			String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			// Storing the previous version code makes this start count as the first one after an
			// upgrade.
			prefs().edit().putInt("sett_whatsnew_on", versionCode - 1).commit();

			open();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertTrue(text(dialog.getWindow().getDecorView()).contains(
					app.getString(R.string.app_title) + " " + app.getString(R.string.has_been_updated_to_version) + " " + versionName));
			// The version is stored once the dialog shows, so a second open() shows none; reset()
			// hides the first dialog from that check.
			assertEquals(versionCode, prefs().getInt("sett_whatsnew_on", 0));

			ShadowAlertDialog.reset();
			open();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	/** Answers the last permission request the way the system does; returns its request code. */
	static int answer(Activity a, int result) {
		// Every requested permission gets the same result, packed under the names and results
		// extras, as the platform does.
		PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, result);
		Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		// The hidden dispatchActivityResult is called by reflection. Under this who string,
		// Activity passes the result on to onRequestPermissionsResult. The shadow's permission
		// state is not touched here.
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchActivityResult",
				ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, request.requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data), ClassParameter.from(String.class, "test"));
		return request.requestCode;
	}

	@Test
	public void permissionRequestsAreQueuedAndAnsweredInOrder() throws Exception {
		try (Host host = new Host(IMAGES)) {
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
			MainActivity a = open().get();
			PermissionsRequest appsOwn = shadowOf(a).getLastRequestedPermission();
			List<String> answers = new ArrayList<>();
			for (String name : new String[]{"B", "C", "D"})
				a.runWithPermissions(STORAGE, (granted, results) -> answers.add(name + granted));
			// While the app's own request is pending, B, C and D wait in a queue and ask the
			// system nothing, and finish() throws an Error.
			assertSame(appsOwn, shadowOf(a).getLastRequestedPermission());
			assertThrows(Error.class, a::finish);

			List<Integer> asked = new ArrayList<>();
			// Denials are answered until a callback runs, at most five times so that a stuck queue
			// fails instead of looping. Only B is answered; C and D are still waiting.
			while (answers.isEmpty() && asked.size() < 5)
				asked.add(answer(a, PackageManager.PERMISSION_DENIED));
			assertEquals(Arrays.asList("Bfalse"), answers);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
			asked.add(answer(a, PackageManager.PERMISSION_GRANTED));
			// One grant settles both C and D, each request code asked is distinct, and the last
			// one asked is the one on record.
			assertEquals(Arrays.asList("Bfalse", "Ctrue", "Dtrue"), answers);
			assertEquals(asked.size(), new HashSet<>(asked).size());
			assertEquals(asked.get(asked.size() - 1).intValue(), shadowOf(a).getLastRequestedPermission().requestCode);

			a.runWithPermission(Manifest.permission.READ_EXTERNAL_STORAGE, (granted, results) -> answers.add("E" + granted));
			// A permission that is already granted is answered at once.
			assertEquals("Etrue", answers.get(3));

			// a request granted meanwhile is answered, and the queue goes on to the next
			for (String name : new String[]{"F", "G"})
				a.runWithPermission(Manifest.permission.CAMERA, (granted, results) -> answers.add(name + granted));
			a.runWithPermission(Manifest.permission.RECORD_AUDIO, (granted, results) -> answers.add("H" + granted));
			// One camera grant answers both F and G; the queue must then ask for RECORD_AUDIO
			// alone, and its denial reaches H.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			answer(a, PackageManager.PERMISSION_GRANTED);
			assertEquals(Arrays.asList("Ftrue", "Gtrue"), answers.subList(4, 6));
			assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
			answer(a, PackageManager.PERMISSION_DENIED);
			assertEquals("Hfalse", answers.get(6));
			a.finish();
		}
	}

	/**
	 * Serialized with the saved state; calls is static so that it can still be read after the
	 * activity holding the callback is gone.
	 */
	public static class Picked extends BaseActivity.StaticRequestCallback<MainActivity> {
		private static final long serialVersionUID = 1L;
		static final List<Object> calls = new ArrayList<>();

		@Override
		public void onSuccess(BaseActivity activity, Intent result) {
			calls.add(activity);
			calls.add(result.getData());
		}
	}

	@Test
	public void requestCallbackFiresOnceAfterSerializedRecreation() throws Exception {
		try (Host host = new Host(IMAGES)) {
			Picked.calls.clear();
			ActivityController<MainActivity> c = open();
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			c.get().startActivityForResult(pick, new Picked());
			assertEquals(pick, shadowOf(c.get()).getNextStartedActivityForResult().intent);

			Bundle saved = new Bundle();
			// The saved state goes through a real Parcel, so the callback must survive
			// serialization.
			c.pause().saveInstanceState(saved).stop().destroy();
			Parcel parcel = Parcel.obtain();
			saved.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			Bundle restored = parcel.readBundle(getClass().getClassLoader());
			parcel.recycle();

			MainActivity b = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
			assertTrue(b.state.recreated);
			Uri picked = Uri.parse("file:///sdcard/picked.png");
			// The result is delivered twice, but the callback must fire only once, on the new
			// activity, with the picked Uri.
			shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
			shadowOf(b).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
			assertEquals(Arrays.asList(b, picked), Picked.calls);
		}
	}

	@Test
	public void lifeCycleRunsThroughAdAndBillingStandIns() throws Exception {
		try (Host host = new Host(IMAGES)) {
			prefs().edit().putBoolean("sett_in_app_purchases", true).commit();
			Intent main = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, main).setup();
			MainActivity a = c.get();
			// Interstitials start off; ad settings written between pause and resume must be picked
			// up on resume.
			assertFalse(a.adManager.areInterstitialsPotentiallyEnabled());

			c.pause();
			prefs().edit().putBoolean("sett_show_ads", true).putString("sett_ad_type", "interstitial").commit();
			c.resume();
			assertTrue(a.adManager.areInterstitialsPotentiallyEnabled());
			assertFalse(a.isFinishing());

			a.openSettings();
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			// A SETTINGS result must not be taken for a billing result.
			assertFalse(InAppBillingHelper.handleActivityResult(BaseActivity.RequestCode.SETTINGS, Activity.RESULT_OK, null));

			// D logs under tag "D"; after the back press the log must show the interstitial step
			// and no logging error, and the activity must finish.
			ShadowLog.clear();
			a.onBackPressed();
			String log = ShadowLog.getLogsForTag("D").toString();
			assertTrue(log, log.contains("interstitial show on back"));
			assertFalse(log, log.contains("log error"));
			assertTrue(a.isFinishing());
			c.pause().stop().destroy();
		}
	}
}
