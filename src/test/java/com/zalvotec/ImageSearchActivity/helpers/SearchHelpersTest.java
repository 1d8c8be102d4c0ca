/*
 * Robolectric tests for the search helpers, each working on stub images. titles reads a single
 * page from a paged search and collects the result titles, ending on either the done or the error
 * callback. The tests cover the wallpaper search's quality filter and its setting, sample sizes
 * when loading local images, the resource bitmap cache, and how StorageHelper._chooseDir picks a
 * directory.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.calnotro.launcher.apps.MainActivity;
import com.calnotro.launcher.apps.stubs.Host;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchHelpersTest
{
	static List<String> titles(AbstractPagedImageSearch search) throws InterruptedException
	{
		List<String> titles = new ArrayList<>();
		// Counted down by the done and the error callbacks alike, so an error ends the wait with
		// whatever titles were collected.
		CountDownLatch done = new CountDownLatch(1);
		search.readNextPage(results -> {
			for (Result result : results)
				titles.add(result.getTitle());
		}, done::countDown, message -> done.countDown());
		// Fails the test if neither callback comes within ten seconds.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return titles;
	}


	@Test
	public void wallpaperSearchKeepsOnlyLargeEnoughImages() throws Exception
	{
		try (Host host = new Host(new File("stubs/images")))
		{
			Activity activity = Robolectric.buildActivity(MainActivity.class).get();
			// With the quality setting on, the small gray_cat_icon is dropped from the wallpaper
			// search.
			assertEquals(List.of("blue_cat", "red_cat"), titles(WallpaperHelper.create(activity, "flickr", "cat")));
			// commit writes synchronously, so the next create already sees the setting off and
			// keeps all three cats.
			AH.getSettings(activity).edit().putBoolean("sett_require_quality", false).commit();
			assertEquals(List.of("blue_cat", "gray_cat_icon", "red_cat"), titles(WallpaperHelper.create(activity, "flickr", "cat")));
		}
	}


	@Test
	public void sampleSizeKeepsTheIdealSizeAndTheTextureLimit() throws Throwable
	{
		try (Host host = new Host(new File("stubs/images")))
		{
			String cat = new File(host.folder, "blue_cat.jpg").getPath();
			// With no target size the 800-pixel-wide image loads at full width.
			assertEquals(800, SearchHelper.loadLocalImageMemorySafe(cat, null).getWidth());
			// 800x600 for 100x100: a linear scale of 0.14, so a sample size of 4
			assertEquals(200, SearchHelper.loadLocalImageMemorySafe(cat, new Size(100, 100)).getWidth());
			// The byte array overload picks the same sample size as the path one.
			assertEquals(200, SearchHelper.loadLocalImageMemorySafe(Files.readAllBytes(new File(cat).toPath()), new Size(100, 100)).getWidth());
			File wide = new File(host.folder, "wide.png");
			// 4100 by 4 pixels, so only the width can exceed a limit.
			ImageIO.write(new BufferedImage(4100, 4, BufferedImage.TYPE_INT_RGB), "png", wide);
			Bitmap bitmap = SearchHelper.loadLocalImageMemorySafe(wide.getPath(), null);
			// Even with no target size the width comes down: 4100 / 4 = 1025, a sample size of 4.
			assertEquals(1025, bitmap.getWidth());

			Resources real = RuntimeEnvironment.getApplication().getResources();
			// A Resources whose hashCode is 0, used for every call below, so only the resource id
			// separates the two cached bitmaps.
			Resources zeroHash = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
				@Override
				public int hashCode() { return 0; }
			};
			Bitmap loading = SearchHelper.loadResourceImageCached(zeroHash, R.drawable.loading);
			assertNotSame(loading, SearchHelper.loadResourceImageCached(zeroHash, R.drawable.bad_image));
			// A repeat request for the same id returns the same Bitmap instance from the cache.
			assertSame(loading, SearchHelper.loadResourceImageCached(zeroHash, R.drawable.loading));
		}
	}


	@Test
	public void chooseDirTakesTheFirstWritableCandidate() throws Exception
	{
		File base = Files.createTempDirectory("dirs").toFile();
		// "file" is created as a plain file, so it can't serve as a directory; p2 isn't created.
		String file = new File(base, "file").getPath(), p2 = new File(base, "p2").getPath();
		new File(file).createNewFile();
		// An absolute setting is used as it stands.
		assertEquals(base + "/abs", StorageHelper._chooseDir(base + "/abs", file, p2, null, "d", ""));
		// A relative setting goes under the first usable candidate, here p2, followed by the
		// suffix; null candidates are skipped.
		assertEquals(p2 + "/set/x", StorageHelper._chooseDir("set", p2, null, null, "d", "/x"));
		// With no setting, the default name "d" goes under the first usable candidate; the plain
		// file is passed over for p2.
		assertEquals(p2 + "/d/x", StorageHelper._chooseDir(null, file, p2, null, "d", "/x"));
		assertEquals(file + "/d", StorageHelper._chooseDir("set", file, "", file, "d", ""));
		// With no setting and no usable candidate the result is null.
		assertNull(StorageHelper._chooseDir(null, null, "", null, "d", ""));
	}
}
