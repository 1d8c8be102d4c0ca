/*
 * Tests for the paged image search providers against a Host whose folder holds the stub images
 * plus 55 copies of a cat, which makes 58 cat matches. readAll drives a search page by page,
 * waiting on each page's active task, and turns the outcome into the results followed by "END",
 * "MORE" or an error string; assertAllPaged checks that the list ended and that no URL came twice.
 * The tests cover paging and skipping for each provider, the Flickr interestingness day stepping,
 * downloads to the redirected image and thumbnail directories, error callbacks from a refusing
 * server, and thumbnail URL choice per size.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.app.Activity;

import com.calnotro.launcher.apps.MainActivity;
import com.calnotro.launcher.apps.stubs.Host;
import com.calnotro.launcher.apps.stubs.ImageSearchServer;
import com.solvelin.appsupport.graphics.Size;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch.Result;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.AbstractFlickrPagedSearch.ColorCode;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.AbstractFlickrPagedSearch.FlickrResult;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.FlickrInterestingnessPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.FlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.GoogleImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.GoogleImagesPagedSearch.GoogleImageResult;
import com.zalvotec.ImageSearchActivity.search.providers.google.GoogleImagesSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.__GoogleCSEImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.__GoogleCSEImagesPagedSearch.GoogleCseImageResult;
import com.zalvotec.ImageSearchActivity.search.providers.iconfinder.IconFinderPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.iconfinder.IconFinderPagedSearch.IconFinderResult;
import com.zalvotec.ImageSearchActivity.search.providers.imgur.ImgurPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.imgur.ImgurPagedSearch.ImgurResult;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PagedImageSearchTest
{
	Host host;
	Activity activity;


	@Before
	public void setUp() throws Exception
	{
		// A new Host and fresh copies for each test; tearDown closes the host.
		host = new Host(new File("stubs/images"));
		activity = Robolectric.buildActivity(MainActivity.class).get();
		// 55 more "cat" images, so that every provider needs several pages
		for (int i = 0; i < 55; i++)
			Files.copy(new File(host.folder, "gray_cat_icon.png").toPath(), new File(host.folder, String.format("cat_%02d.png", i)).toPath());
		// Static paths, pointed into the host folder so downloads and thumbnails land where the
		// tests can read them.
		Result.imagesDirPath = new File(host.folder, "downloads").getPath();
		Result.thumbnailsDirPath = new File(host.folder, "thumbs").getPath();
	}


	@After
	public void tearDown()
	{
		host.close();
	}


	/** Reads every page; returns the results, then "END" or "ERROR: message". */
	static List<Object> readAll(AbstractPagedImageSearch search) throws Exception
	{
		List<Object> out = new ArrayList<>();
		// At most 20 pages, so a search that never reports its end returns "MORE" instead of
		// looping.
		for (int pages = 0; pages < 20 && !search.hasNoMoreResults(); pages++)
		{
			String[] error = {null};
			// The results callback adds each page straight to out; only the error message needs a
			// holder, since the lambda can't assign a local.
			search.readNextPage(out::addAll, () -> {}, message -> error[0] = message);
			// Blocks until this page's task finishes, so the next loop sees the updated
			// hasNoMoreResults; it throws after ten seconds.
			search.mActiveTask.get(10, TimeUnit.SECONDS);
			if (error[0] != null)
			{
				out.add("ERROR: " + error[0]);
				return out;
			}
		}
		out.add(search.hasNoMoreResults() ? "END" : "MORE");
		return out;
	}


	static void assertAllPaged(AbstractPagedImageSearch search, int expected) throws Exception
	{
		List<Object> all = readAll(search);
		// The last entry must be "END"; a "MORE" or an error string fails with the provider name.
		assertEquals(search.getName(), "END", all.remove(all.size() - 1));
		HashSet<String> urls = new HashSet<>();
		for (Object result : all)
			urls.add(((Result) result).getImageUrl());
		// Comparing both the count of distinct URLs and the count of results shows that no result
		// was repeated across pages.
		assertEquals(search.getName(), expected, urls.size());
		assertEquals(search.getName(), expected, all.size());
	}


	@Test
	public void everyProviderPagesThroughItsResultsAndDownloads() throws Exception
	{
		// 58 cats: Flickr 50 a page, CSE 10, Imgur 20, IconFinder 50, Google images 8, Yahoo 35.
		for (String name : new String[] {"flickr", "googlecseimages", "imgur", "iconfinder", "googleimages", "yahooimages"})
			assertAllPaged(cats(name), 58);
		// Interestingness lists all 63 images without a date, then steps back a day at a time
		for (File file : host.folder.listFiles())
			file.setLastModified(86400000L);
		assertAllPaged(PagedImageSearchHelper.create(activity, "flickrinterestingness", ""), 63);
		// and lists every page of a day that has images, also after a recent day without any
		long day = 86400000L, noon = System.currentTimeMillis() / day * day + day / 2;
		for (int daysAgo = 1; daysAgo <= 2; daysAgo++)
		{
			for (File file : host.folder.listFiles())
				file.setLastModified(noon - daysAgo * day);
			// Each run gives 126 results plus the final "END" entry.
			assertEquals(126 + 1, readAll(PagedImageSearchHelper.create(activity, "flickrinterestingness", "")).size());
			AbstractPagedImageSearch skipping = PagedImageSearchHelper.create(activity, "flickrinterestingness", "");
			skipping.setSkipResults(60);
			// Skipping 60 of the 126 leaves 66, plus "END".
			assertEquals(66 + 1, readAll(skipping).size());
		}

		Result cloud = (Result) readAll(PagedImageSearchHelper.create(activity, "flickr", "cloud")).get(0);
		byte[] bytes = Files.readAllBytes(new File(host.folder, "white_cloud.png").toPath());
		File image = cloud.getImageFile(activity);
		assertEquals(new File(Result.imagesDirPath), image.getParentFile());
		assertArrayEquals(bytes, Files.readAllBytes(image.toPath()));
		// For this stub the thumbnail is the same image as the full download.
		File thumb = cloud.getThumbFile(activity, new Size(100, 100), true);
		assertEquals(new File(Result.thumbnailsDirPath), thumb.getParentFile());
		assertArrayEquals(bytes, Files.readAllBytes(thumb.toPath()));

		// a download cut off midway fails, and is not kept
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// A one-shot server: it reads the request headers up to the blank line, then answers
			// with a chunked body of one 10-byte chunk ("a" is 10 in hex) and no closing
			// zero-length chunk.
			new Thread(() -> {
				try (Socket socket = cut.accept())
				{
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (!request.readLine().isEmpty());
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n".getBytes());
				}
				catch (IOException ignored) {}
			}).start();
			// A CSE result built by hand so its image link points at the cut-off server.
			Result part = new GoogleCseImageResult(new JSONObject("{link:'http://127.0.0.1:" + cut.getLocalPort() + "/cut.png', snippet:'cut', image:{contextLink:'', width:9, height:9, thumbnailLink:'', thumbnailWidth:9, thumbnailHeight:9}}"));
			try
			{
				part.getImageFile(activity);
				fail();
			}
			catch (IOException expected) {}
			// The partial download must not be left as a cached image file.
			assertFalse(part.hasCachedImageFile());
		}
	}


	AbstractPagedImageSearch cats(String name)
	{
		// googleimages isn't one of PagedImageSearchHelper's names (see createKnowsEveryName), so
		// it is built directly.
		return name.equals("googleimages") ? new GoogleImagesPagedSearch("cat", "user") : PagedImageSearchHelper.create(activity, name, "cat");
	}


	@Test
	public void skipStartsAtTheSkippedResult() throws Exception
	{
		for (int skip : new int[] {0, 13, 50})
			for (String name : new String[] {"flickr", "googlecseimages", "imgur", "iconfinder", "googleimages", "yahooimages"})
			{
				AbstractPagedImageSearch search = cats(name);
				search.setSkipResults(skip);
				// Skipping n of the 58 cats leaves 58 - n, with no result repeated; for example 13
				// leaves 45.
				assertAllPaged(search, 58 - skip);
			}
		// the gallery goes on from where its cursor was left, as BasicSearchFragment._galleryMayBeOutdated leaves it
		MediaQueryPagedImageSearch gallery = (MediaQueryPagedImageSearch) PagedImageSearchHelper.create(activity, "mediaquery", "");
		gallery.setSkipResults(2);
		gallery.getCursor().moveToPosition(1);
		// With 2 skipped and the cursor left at position 1, the gallery search yields 4 results.
		assertAllPaged(gallery, 4);
	}


	@Test
	public void emptyCsePagesEndAndFlickrFiltersByColorCodes() throws Exception
	{
		// CSE leaves "items" out of an empty page, also the one after a full last page (10 "cat_0")
		assertEquals(Arrays.asList("END"), readAll(PagedImageSearchHelper.create(activity, "googlecseimages", "dog")));
		// 10 names start with "cat_0" (cat_00 to cat_09), filling exactly one CSE page of 10; the
		// next, empty page must still end the search.
		assertAllPaged(PagedImageSearchHelper.create(activity, "googlecseimages", "cat_0"), 10);

		FlickrPagedSearch colored = (FlickrPagedSearch) PagedImageSearchHelper.create(activity, "flickr", "cat");
		colored.setColorCodes(ColorCode.RED, ColorCode.BLUE);
		// RED and BLUE become the codes "0" and "8", joined by a comma.
		assertEquals("0,8", colored.getParams().get("color_codes"));
		List<Object> found = readAll(colored);
		// Only the blue and the red cat match those colors.
		assertEquals(Arrays.asList("blue_cat", "red_cat", "END"), Arrays.asList(((Result) found.get(0)).getTitle(), ((Result) found.get(1)).getTitle(), found.get(2)));
	}


	@Test
	public void triggerOnResultsDropsTheSkippedResults()
	{
		AbstractPagedImageSearch search = new GoogleImagesPagedSearch("cat", "user");
		// Skip 10 with pages of 4 that start at offsets 4, 8 and 10.
		search.setSkipResults(10);
		List<List<Result>> delivered = new ArrayList<>();
		List<Result> page = Arrays.asList(null, null, null, null);
		search._triggerOnResults(delivered::add, page, 4);
		search._triggerOnResults(delivered::add, page, 8);
		search._triggerOnResults(delivered::add, page, 10);
		// The page at 4 covers 4 to 7, all skipped, so an empty list is delivered; the page at 8
		// covers 8 to 11 and loses 8 and 9, leaving items 2 and 3; the page at 10 is delivered
		// whole.
		assertEquals(Arrays.asList(Arrays.asList(), page.subList(2, 4), page), delivered);
	}


	@Test
	public void createKnowsEveryName()
	{
		for (String name : new String[] {"mediaquery", "filesystem", "googlecseimages", "flickr", "flickrinterestingness", "imgur", "iconfinder", "yahooimages"})
		{
			assertEquals(name, PagedImageSearchHelper.create(activity, name, "cat").getName());
			// The map overload gives the same names, even with an empty parameter map.
			assertEquals(name, PagedImageSearchHelper.create(activity, name, new TreeMap<String, String>()).getName());
		}
		try
		{
			PagedImageSearchHelper.create(activity, "googleimages", "cat");
			fail();
		}
		catch (RuntimeException e)
		{
			// Any unknown name, googleimages among them, throws with this message.
			assertEquals("Search provider could not be found: googleimages", e.getMessage());
		}
	}


	@Test
	public void refusedAndBadRequestsEndInTheErrorCallback() throws Exception
	{
		ImageSearchServer strict = new ImageSearchServer();
		strict.start(host.folder);
		strict.pointSettings();
		try
		{
			assertEquals("ERROR: Invalid API Key (key not accepted)", last(PagedImageSearchHelper.create(activity, "flickr", "cat")));
			assertEquals("ERROR: API key not valid", last(PagedImageSearchHelper.create(activity, "googlecseimages", "cat")));
			assertEquals("ERROR: There was an error accessing the Imgur service", last(PagedImageSearchHelper.create(activity, "imgur", "cat")));
			assertEquals("ERROR: There was an error accessing the Icon Finder service", last(PagedImageSearchHelper.create(activity, "iconfinder", "cat")));
			assertEquals("ERROR: Please provide valid credentials: a signed request with an accepted consumer key", last(PagedImageSearchHelper.create(activity, "yahooimages", "cat")));
			// A blank query is rejected through the error callback.
			assertEquals("ERROR: invalid query", last(new GoogleImagesPagedSearch(" ", "user")));
			Map<String, String> params = new TreeMap<>();
			params.put("q", "cat_0");
			params.put(GoogleImagesPagedSearch.PARAM_COUNT, "5");
			// 10 matches: two full pages, then "out of range start"
			List<Object> all = readAll(new GoogleImagesPagedSearch(params));
			assertEquals(11, all.size());
			assertEquals("END", all.get(10));
		}
		finally
		{
			strict.restoreSettings();
			strict.stop();
		}
	}


	/**
	 * The final entry of readAll: "END", "MORE" or the error string.
	 */
	static Object last(AbstractPagedImageSearch search) throws Exception
	{
		List<Object> all = readAll(search);
		return all.get(all.size() - 1);
	}


	@Test
	public void googleImagesSearchReturnsOnePage() throws Exception
	{
		// The static search returns a single page of 8.
		assertEquals(8, GoogleImagesSearch.search(activity, "cat", "photo").size());
		GoogleImagesSearch search = new GoogleImagesSearch("cat", "user");
		// The argument is the start offset: from 56 only 2 of the 58 cats remain, and from 58
		// none.
		assertEquals(2, search.search(56).size());
		assertTrue(search.search(58).isEmpty());
	}


	@Test
	public void thumbUrlsFollowTheRequestedSize() throws Exception
	{
		FlickrResult flickr = new FlickrResult(new JSONObject("{id:'1', owner:'o', title:'t', secret:'abc', server:'2', farm:3, width_o:2000, height_o:1000, url_o:'http://farm3.staticflickr.com/2/1_deadbeef_o.jpg'}"));
		// sides[i] is the requested square side and suffixes[i] the expected size suffix after the
		// id; crop is true only for 75 and 150.
		int[] sides = {75, 150, 100, 240, 320, 500, 640, 800, 1024, 1025};
		String[] suffixes = {"abc_s", "abc_q", "abc_t", "abc_m", "abc_n", "abc", "abc_z", "abc_c", "abc_b", "deadbeef_o"};
		// For example 240 gives "_m" and 1024 gives "_b", while 1025 is over every suffix size and
		// falls back to the original URL.
		for (int i = 0; i < sides.length; i++)
			assertEquals("http://farm3.staticflickr.com/2/1_" + suffixes[i] + ".jpg", flickr.getThumbUrl(new Size(sides[i], sides[i]), i < 2));
		assertEquals(2000, flickr.getWidth());
		assertEquals("http://farm3.staticflickr.com/2/1_deadbeef_o.jpg", flickr.getImageUrl());
		// Without url_o the image URL falls back to the "_b" size.
		assertEquals("http://farm3.staticflickr.com/2/1_abc_b.jpg", new FlickrResult(new JSONObject("{id:'1', owner:'o', title:'t', secret:'abc', server:'2', farm:3}")).getImageUrl());

		ImgurResult imgur = new ImgurResult(new JSONObject("{id:'ab'}"));
		// 60 and 160 with crop give "s" and "b"; 160 without crop gives "t", then 320, 640 and
		// 1024 give "m", "l" and "h".
		int[] imgurSides = {60, 160, 160, 320, 640, 1024};
		String imgurSuffixes = "sbtmlh";
		for (int i = 0; i < imgurSides.length; i++)
			assertEquals("http://i.imgur.com/ab" + imgurSuffixes.charAt(i) + ".jpg", imgur.getThumbUrl(new Size(imgurSides[i], imgurSides[i]), i < 2));
		assertEquals("http://i.imgur.com/ab.jpg", imgur.getImageUrl());

		IconFinderResult icon = new IconFinderResult(new JSONObject("{image:'http://h/icons/128x128/a-128.png', size:128}"));
		// A 30x20 request takes the 32 variant, and the path's size parts are rewritten to match.
		assertEquals("http://h/icons/32x32/a-32.png", icon.getThumbUrl(new Size(30, 20), true));
		assertEquals("http://h/icons/128x128/a-128.png", icon.getThumbUrl(new Size(100, 40), true));
		// A request larger than the icon's own 128 still gets the 128 URL.
		assertEquals("http://h/icons/128x128/a-128.png", icon.getThumbUrl(new Size(500, 500), true));
		// A 16 icon asked for at 64 keeps its own URL.
		assertEquals("http://h/16x16/a-16.png", new IconFinderResult(new JSONObject("{image:'http://h/16x16/a-16.png', size:16}")).getThumbUrl(new Size(64, 64), true));

		// thumbnail 100x100 of 400x400: the thumbnail up to 200x200 (the areas' geometric mean)
		GoogleImageResult google = new GoogleImageResult(new JSONObject("{width:400, height:400, tbWidth:100, tbHeight:100, unescapedUrl:'full', url:'u', visibleUrl:'v', title:'t', titleNoFormatting:'t', originalContextUrl:'c', content:'c', contentNoFormatting:'c', tbUrl:'tb'}"));
		GoogleCseImageResult cse = new GoogleCseImageResult(new JSONObject("{link:'full', snippet:'s', image:{contextLink:'c', width:400, height:400, thumbnailLink:'tb', thumbnailWidth:100, thumbnailHeight:100}}"));
		for (Result result : new Result[] {google, cse})
		{
			assertEquals("tb", result.getThumbUrl(new Size(100, 100), true));
			assertEquals("tb", result.getThumbUrl(new Size(200, 200), true));
			// 201x200 is just over the 200x200 bound, so the full image is used.
			assertEquals("full", result.getThumbUrl(new Size(201, 200), true));
		}
		google.setImageUnsuitableAsThumb(true);
		// Once the image is marked unsuitable, the thumbnail is used even at 300x300.
		assertEquals("tb", google.getThumbUrl(new Size(300, 300), true));
	}
}
