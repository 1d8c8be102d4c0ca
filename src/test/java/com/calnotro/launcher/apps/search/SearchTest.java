/*
 * Drives SearchResultsActivity with ACTION_SEARCH intents and checks what it starts. Data naming a
 * package opens that package's launcher activity, and a query extra starts a web search. Each case
 * is expected to finish the activity, whether or not anything was launched. The suggestion
 * provider is checked to answer every content-resolver call with null or zero.
 */
package com.calnotro.launcher.apps.search;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	/**
	 * Sets ACTION_SEARCH on the given intent and runs the activity through its full lifecycle, so
	 * anything it starts is already recorded when this returns.
	 */
	private static Activity search(Intent intent)
	{
		return Robolectric.buildActivity(SearchResultsActivity.class, intent.setAction(Intent.ACTION_SEARCH)).setup().get();
	}

	@Test
	public void searchWithPackageOpensThatApp()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Registers a fake package with one MAIN/LAUNCHER activity in the shadow package manager,
		// so the search can resolve it.
		ComponentName main = new ComponentName("com.example.fake", "com.example.fake.Main");
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);

		// The intent data holds a bare package name; the started intent must target that activity
		// with the launcher category.
		Activity a = search(new Intent().setData(Uri.parse("com.example.fake")));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(main, started.getComponent());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(a.isFinishing());

		// An unknown package starts nothing but still finishes the activity.
		Activity none = search(new Intent().setData(Uri.parse("com.example.absent")));
		assertNull(shadowOf(none).getNextStartedActivity());
		assertTrue(none.isFinishing());
	}

	@Test
	public void searchWithQueryStartsWebSearch()
	{
		// The query extra is passed on unchanged in an ACTION_WEB_SEARCH intent.
		Activity a = search(new Intent().putExtra(SearchManager.QUERY, "red cat"));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, started.getAction());
		assertEquals("red cat", started.getStringExtra(SearchManager.QUERY));
		assertTrue(a.isFinishing());
	}

	@Test
	public void suggestionProviderAnswersEmpty()
	{
		// onCreate is expected to return false. Every operation through the resolver then yields
		// null for query, type and insert, and 0 rows for update and delete.
		CustomSuggestionProvider provider = Robolectric.setupContentProvider(CustomSuggestionProvider.class);
		assertFalse(provider.onCreate());
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = Uri.parse("content://com.calnotro.launcher.apps.search.CustomSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/cat");
		assertNull(cr.query(uri, null, null, new String[] {"cat"}, null));
		assertNull(cr.getType(uri));
		assertNull(cr.insert(uri, new ContentValues()));
		assertEquals(0, cr.update(uri, new ContentValues(), null, null));
		assertEquals(0, cr.delete(uri, null, null));
	}
}
