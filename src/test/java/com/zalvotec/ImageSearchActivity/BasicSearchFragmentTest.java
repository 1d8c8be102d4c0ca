/*
 * Robolectric tests that drive MainActivity and its BasicSearchFragment through the UI. start
 * builds the activity against a Host made over an image folder, search picks a provider from the
 * options menu and submits a query, and settle polls until no thumb or page is loading. Assertions
 * read the gallery adapter's items, the latest toast or dialog, and the intents the activity
 * starts. Each test must call start before it ends, because tearDown pauses, stops and destroys
 * the controller that start creates before it closes the host. Tests that change a static path or
 * the server settings put them back in a finally block.
 */
package com.zalvotec.ImageSearchActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.SubMenu;

import com.calnotro.launcher.apps.MainActivity;
import com.calnotro.launcher.apps.stubs.Host;
import com.calnotro.launcher.apps.stubs.ImageSearchServer;
import com.solvelin.appsupport.components.GalleryView;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.AbstractFlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.imgur.ImgurPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.FilesystemPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter.Item;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BasicSearchFragmentTest
{
	/**
	 * Made in setUp over stubs/images and closed in tearDown; the tests copy or delete files in
	 * host.folder to shape what the providers find.
	 */
	Host host;
	/**
	 * Set by start; tearDown dereferences it, so a test that never calls start fails in tearDown
	 * with a NullPointerException.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/**
	 * The activity's content fragment; start and the recreation test refresh it because recreate
	 * replaces the fragment object.
	 */
	BasicSearchFragment<?, ?> frag;
	GalleryView gallery;


	@Before
	public void setUp() throws Exception
	{
		host = new Host(new File("stubs/images"));
	}


	@After
	public void tearDown()
	{
		// The activity is torn down before the host closes, so nothing still loading runs against
		// a closed host.
		controller.pause().stop().destroy();
		host.close();
	}


	void start(Intent intent) throws Exception
	{
		// setup() runs the activity through create, start and resume; the tests pass a null intent
		// for a plain launch.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		frag = activity.fragContent;
		gallery = activity.findViewById(R.id.gallery);
		// Waits for the first gallery load, so each test starts from a filled, quiet gallery.
		settle();
	}


	/** Waits until no page or thumb is loading, twice in a row so that results already posted are in. */
	void settle() throws InterruptedException
	{
		// A one-element array because the lambda can't reassign a local; it carries the previous
		// poll's result into the next poll.
		boolean[] quiet = {false};
		// Fails the test if the fragment isn't quiet within 20 seconds.
		assertTrue(Host.waitUntil(() -> {
			boolean was = quiet[0];
			quiet[0] = frag.imagesLoading == 0 && !frag.mSearchProvider.isFetching();
			return was && quiet[0];
		}, 20000));
	}


	void search(int providerItem, String query) throws Exception
	{
		// Opens an iconified search view first, so that the provider pick and the query land on an
		// open view.
		if (frag.mSearchView.isIconified())
			frag.mSearchView.findViewById(R.id.search_button).performClick();
		activity.menu.performIdentifierAction(providerItem, 0);
		settle();
		// Clears earlier toasts, so ShadowToast.getTextOfLatestToast afterwards only reports
		// toasts raised by this query.
		ShadowToast.reset();
		// submit is true, so this starts the search just as pressing enter would.
		frag.mSearchView.setQuery(query, true);
		settle();
	}


	List<String> titles()
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < frag.mGalleryAdapter.getCount(); i++)
		{
			Item item = frag.mGalleryAdapter.getItem(i);
			// The item title is the failure message, so a thumb still loading or failed names the
			// image that broke the test.
			assertEquals(item.title, ThumbGalleryAdapter.Item.Status.LOADED, item.status);
			titles.add(item.title);
		}
		return titles;
	}


	@Test
	public void onlineSearchWithEachMenuProvider() throws Exception
	{
		start(null);
		// All four online providers search the same stub images, so each should find the three cat
		// pictures.
		int[] items = {R.id.search_provider_flickr, R.id.search_provider_google_images, R.id.search_provider_imgur, R.id.search_provider_icon_finder};
		for (int item : items)
		{
			search(item, "cat");
			if (item == R.id.search_provider_icon_finder)
				assertEquals(3, titles().size());
			else
				assertEquals(Arrays.asList("blue_cat", "gray_cat_icon", "red_cat"), titles());
			// After the single page of three, the fragment reports the end with this toast.
			assertEquals("No more results", ShadowToast.getTextOfLatestToast());
		}
	}


	@Test
	public void nextPageOnScroll() throws Exception
	{
		// 150 copies plus the three original cats make 153 matches, more than a first page holds.
		for (int i = 0; i < 150; i++)
			Files.copy(new File(host.folder, "gray_cat_icon.png").toPath(), new File(host.folder, "cat" + i + ".png").toPath());
		start(null);
		search(R.id.search_provider_imgur, "cat");
		int count = frag.mGalleryAdapter.getCount();
		// A first page smaller than all 153 matches leaves something for the scroll to fetch.
		assertTrue(count < 153);
		gallery.setSelection(count - 1);
		// Waits for the layout to show the last cell before flinging, or the gallery wouldn't be
		// at its end.
		assertTrue(Host.waitUntil(() -> gallery.getLastVisiblePosition() == count - 1, 5000));
		gallery.fling(2000);
		settle();
		// The fling past the last cell must have loaded another page into the adapter.
		assertTrue(frag.mGalleryAdapter.getCount() > count);
	}


	/**
	 * Same scroll as in nextPageOnScroll: select the last cell, wait until it shows, fling, then
	 * settle so the next page is in.
	 */
	void scrollToEnd() throws Exception
	{
		int count = frag.mGalleryAdapter.getCount();
		gallery.setSelection(count - 1);
		assertTrue(Host.waitUntil(() -> gallery.getLastVisiblePosition() == count - 1, 5000));
		gallery.fling(2000);
		settle();
	}


	@Test
	public void recreationListsEachResultOnceAndKeepsThePattern() throws Exception
	{
		File dir = Files.createTempDirectory("dogs").toFile();
		// 60 "dog" images and one "cat" in a fresh folder, so a "dog" search has exactly 60
		// matches over several pages.
		for (int i = 0; i < 60; i++)
			Files.copy(new File("stubs/images/blue_cat.jpg").toPath(), new File(dir, "dog_" + i + ".jpg").toPath());
		Files.copy(new File("stubs/images/red_cat.png").toPath(), new File(dir, "cat.png").toPath());
		// The old host closes before a new one is made over the temporary folder.
		host.close();
		host = new Host(dir);
		start(null);
		int[] items = {R.id.search_provider_gallery, R.id.search_provider_filesystem, R.id.search_provider_flickr, R.id.search_provider_google_images};
		for (int item : items)
		{
			search(item, "dog");
			List<String> before = titles();
			// recreate replaces the activity and the fragment, so every cached field is taken
			// again before it's used.
			controller.recreate();
			activity = controller.get();
			frag = activity.fragContent;
			gallery = activity.findViewById(R.id.gallery);
			settle();
			// After recreation the gallery must show the same results in the same order, without
			// reloading or duplicating them.
			assertEquals(before, titles());
			// At most ten scrolls, so a provider that never reports its end can't loop forever.
			for (int i = 0; i < 10 && !frag.mSearchProvider.hasNoMoreResults(); i++)
				scrollToEnd();
			List<String> all = titles();
			// The results from before recreation stay at the head of the list; later pages are
			// appended after them.
			assertEquals(before, all.subList(0, before.size()));
			// The provider name is the failure message, so a wrong count names the provider.
			assertEquals(frag.getActiveSearchProviderName(), 60, all.size());
			// A set with as many entries as the list proves no title was listed twice.
			assertEquals(all.size(), new HashSet<>(all).size());
		}
	}


	@Test
	public void emptyQueryAndErrorToasts() throws Exception
	{
		start(null);
		search(R.id.search_provider_flickr, "cat");
		// A blank query is rejected with a toast and leaves the three flickr results in place.
		frag._startSearch(" ", true);
		assertTrue(Host.waitUntil(() -> activity.getString(R.string.search_empty_query).equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(3, frag.mGalleryAdapter.getCount());
		// A second server over the same folder; while its settings are in place, searches end in
		// the API key error asserted below.
		ImageSearchServer refusing = new ImageSearchServer();
		refusing.start(host.folder);
		refusing.pointSettings();
		try
		{
			frag.mSearchView.setQuery("cat", true);
			settle();
			assertEquals("Error: Invalid API Key (key not accepted)", ShadowToast.getTextOfLatestToast());
			// A failed search clears the gallery rather than keeping the old results.
			assertEquals(0, frag.mGalleryAdapter.getCount());
		}
		finally
		{
			// Runs even when an assert fails, so later tests get the original settings and no
			// stray server.
			refusing.restoreSettings();
			refusing.stop();
		}
	}


	@Test
	public void providerSwitchFromMenu() throws Exception
	{
		start(null);
		search(R.id.search_provider_flickr, "flower");
		// Picking another provider while a query is shown reruns that query with the new provider.
		activity.menu.performIdentifierAction(R.id.search_provider_imgur, 0);
		settle();
		assertEquals("imgur", frag.getActiveSearchProviderName());
		assertTrue(activity.menu.findItem(R.id.search_provider_imgur).isChecked());
		assertFalse(activity.menu.findItem(R.id.search_provider_flickr).isChecked());
		// The adapter items now carry imgur results, not the flickr ones.
		assertTrue(frag.mGalleryAdapter.getItem(0).result instanceof ImgurPagedSearch.ImgurResult);
		assertEquals(Arrays.asList("purple_flower", "yellow_flower"), titles());
		// closing the search goes back to the gallery; opening it again to the provider picked
		frag.mSearchView.setQuery("", false);
		frag.mSearchView.findViewById(R.id.search_close_btn).performClick();
		settle();
		// Closing the search returns to the local gallery provider, which lists the six local
		// images.
		assertEquals("mediaquery", frag.getActiveSearchProviderName());
		assertEquals(6, titles().size());
		// Reopening the view brings back the provider picked last, not the gallery one.
		frag.mSearchView.setIconified(false);
		assertEquals("imgur", frag.getActiveSearchProviderName());
	}


	@Test
	public void filesystemWildcardSearch() throws Exception
	{
		// Static, so it would leak into later tests; the finally block sets it back to "/".
		FilesystemPagedImageSearch.PATH_BASE = host.folder.getPath();
		try
		{
			start(null);
			// "*_c?t*" matches any name with "_c", one character and "t", which are the three cat
			// files; filesystem titles keep their extensions.
			search(R.id.search_provider_filesystem, "*_c?t*");
			// Compared as sets because the filesystem search gives no fixed order.
			assertEquals(new HashSet<>(Arrays.asList("blue_cat.jpg", "gray_cat_icon.png", "red_cat.png")), new HashSet<>(titles()));
			frag.mSearchView.setQuery("tree", true);
			settle();
			// A second query on the same provider replaces the results rather than adding to them.
			assertEquals(new HashSet<>(Arrays.asList("green_tree.png", "orange_tree.jpg")), new HashSet<>(titles()));
			assertEquals("No more results", ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			FilesystemPagedImageSearch.PATH_BASE = "/";
		}
	}


	@Test
	public void openImage() throws Exception
	{
		start(null);
		// Opening a local gallery image reports the position through a toast from the activity.
		gallery.performItemClick(null, 0, 0);
		assertTrue(Host.waitUntil(() -> "image open at position 0".equals(ShadowToast.getTextOfLatestToast()), 5000));

		search(R.id.search_provider_flickr, "green");
		// An online result is downloaded first, behind a progress dialog.
		gallery.performItemClick(null, 0, 0);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Downloading image...", shadowOf(progress).getMessage());
		assertTrue(Host.waitUntil(() -> !progress.isShowing(), 10000));
		assertEquals("image open at position 0", ShadowToast.getTextOfLatestToast());
		byte[] tree = Files.readAllBytes(new File(host.folder, "green_tree.png").toPath());
		boolean downloaded = false;
		// The download is found by content: some file in the images directory must equal
		// green_tree.png byte for byte.
		for (File file : new File(AbstractPagedImageSearch.Result.imagesDirPath).listFiles())
			downloaded |= Arrays.equals(tree, Files.readAllBytes(file.toPath()));
		assertTrue(downloaded);

		search(R.id.search_provider_flickr, "flower");
		// With the source file gone, the download of the first "flower" result fails.
		new File(host.folder, "purple_flower.jpg").delete();
		gallery.performItemClick(null, 0, 0);
		assertTrue(Host.waitUntil(() -> "Image could not be downloaded".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Calling onImageOpen with no file shows the download error dialog whose title and message
		// are checked below.
		activity.onImageOpen(null, null, 0);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.Error_downloading_image), shadowOf(error).getTitle());
		assertEquals(activity.getString(R.string.Image_fetch_failed), shadowOf(error).getMessage());

		// nor is it shared
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
		shareSelection();
		assertTrue(Host.waitUntil(() -> "Image could not be downloaded".equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing(), 10000));
		// The one activity started holds no stream, and no other activity follows it.
		assertNull(shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// a gallery without a click listener takes the tap on a cell
		gallery.setOnItemClickListener(null);
		// The test only needs this click on the cell's image view not to throw.
		frag.mGalleryAdapter.getView(0, null, gallery).findViewById(R.id.image).performClick();
	}


	@Test
	public void openReturnsTheFileWhenStartedForASearch() throws Exception
	{
		// Started with ACTION_SEARCH, the fragment opens on flickr and opening an image returns it
		// to the caller.
		start(new Intent(BasicSearchActivity.ACTION_SEARCH));
		assertEquals("flickr", frag.getActiveSearchProviderName());
		search(R.id.search_provider_filesystem, "cloud");
		gallery.performItemClick(null, 0, 0);
		// Opening the image finishes the activity with the file as its result.
		assertTrue(Host.waitUntil(activity::isFinishing, 10000));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The result data points at the local file itself, not at a downloaded copy.
		assertEquals(new File(host.folder, "white_cloud.png").getAbsolutePath(), shadowOf(activity).getResultIntent().getData().getPath());
	}


	@Test
	public void selectionShareAndWallpaper() throws Exception
	{
		start(null);
		// A long click starts the selection mode with the first image selected.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
		assertEquals("1 selected", frag.mSelectionActionMode.getTitle());
		File image = new File(((MediaQueryPagedImageSearch.MediaQueryResult) frag.mGalleryAdapter.getItem(0).result).filepath);

		Menu modeMenu = frag.mSelectionActionMode.getMenu();
		shareSelection();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The share intent streams a URI whose path is the selected gallery image's file.
		assertEquals(image.getPath(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		assertTrue(modeMenu.performIdentifierAction(R.id.action_set_wallpaper, 0));
		assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		// Setting the wallpaper also starts the home screen.
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// While the selection mode is open, a tap adds to the selection instead of opening the
		// image.
		gallery.performItemClick(null, 1, 1);
		assertEquals("2 selected", frag.mSelectionActionMode.getTitle());
	}


	/** Shares the selection to the first target that the share action offers. */
	void shareSelection() throws Exception
	{
		ComponentName target = new ComponentName("share.app", "share.app.Share");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/*");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);
		ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(frag.mSelectionActionMode.getMenu().findItem(R.id.action_share));
		SubMenu targets = new MenuBuilder(activity).addSubMenu("share");
		// Polls, because the share provider may not list the target on the first call; the
		// sub-menu is cleared each time so entries don't pile up.
		assertTrue(Host.waitUntil(() -> {
			targets.clear();
			share.onPrepareSubMenu(targets);
			return targets.size() > 0;
		}, 5000));
		// Picks the registered target, as a user choosing it from the share menu would.
		targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
	}


	@Test
	public void deleteLocalWithConfirm() throws Exception
	{
		start(null);
		List<String> titles = titles();
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
		// A tap adds the second image, so two are deleted.
		gallery.performItemClick(null, 1, 1);
		assertTrue(frag.mSelectionActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm delete", shadowOf(confirm).getTitle());
		// Nothing is deleted until the dialog's positive button is pressed.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The two deleted titles are gone from the head of the list and the rest keep their order.
		assertEquals(titles.subList(2, titles.size()), titles());
		// Gallery titles have no extension, so both .jpg and .png are checked for the deleted
		// file.
		assertFalse(new File(host.folder, titles.get(0) + ".jpg").exists() || new File(host.folder, titles.get(0) + ".png").exists());

		search(R.id.search_provider_filesystem, "tree");
		String tree = titles().get(0);
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, 0, 0);
		assertTrue(frag.mSelectionActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Filesystem titles are file names, so the title names the deleted file directly.
		assertFalse(new File(host.folder, tree).exists());
		assertFalse(titles().contains(tree));
	}


	@Test
	public void performSearchAndColorSearch() throws Exception
	{
		start(null);
		// performSearch sets the query text and the provider in one call.
		frag.performSearch("flower", "flickr");
		settle();
		assertEquals("flower", frag.mSearchView.getQuery().toString());
		assertEquals("flickr", frag.getActiveSearchProviderName());
		assertEquals(Arrays.asList("purple_flower", "yellow_flower"), titles());
		frag.performColorSearch("purple");
		settle();
		assertEquals("purple", frag.mSearchView.getQuery().toString());
		// The color name becomes a Flickr color code parameter, and only purple_flower matches it.
		assertTrue(frag.mSearchProvider.getParams().get("color_codes").contains(AbstractFlickrPagedSearch.ColorCode.VIOLET.toString()));
		assertEquals(Arrays.asList("purple_flower"), titles());
	}
}
