/*
 * Maps a provider name to a new search object and keeps the process-wide record of downloaded
 * files. One create takes a query and reads API keys from string resources, and Google CSE also
 * gets a per-device id. The other create passes an argument map to the provider constructors.
 * Downloads are tracked by URL in a static map that Result.getFile fills and reads.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.app.Activity;

import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.FlickrInterestingnessPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.flickr.FlickrPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.google.__GoogleCSEImagesPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.iconfinder.IconFinderPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.imgur.ImgurPagedSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.FilesystemPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.utils.DeviceUuidFactory;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class PagedImageSearchHelper
{
	/**
	 * Computed on the first _getDeviceUuid call and reused afterwards.
	 */
	protected static String deviceUuid;

	/**
	 * Keys are download URLs and values are absolute file paths. The map lives as long as the
	 * process and is shared by all searches and results.
	 */
	static protected Map<URL, String> downloadsCacheFilepaths = new HashMap<>(); // similar to a browser cache

	/**
	 * Names are compared exactly, case included. An unknown name throws a RuntimeException rather
	 * than returning null.
	 */
	public static AbstractPagedImageSearch create(final Activity activity, final String searchProvider, final Map<String, String> args)
	{
		final AbstractPagedImageSearch search;
		if (MediaQueryPagedImageSearch.NAME.equals(searchProvider))
		{
			search = new MediaQueryPagedImageSearch(activity, args);
		}
		else if (FilesystemPagedImageSearch.NAME.equals(searchProvider))
			search = new FilesystemPagedImageSearch(args);
		else if (__GoogleCSEImagesPagedSearch.NAME.equals(searchProvider))
		{
			search = new __GoogleCSEImagesPagedSearch(args);
		}
		else if (FlickrPagedSearch.NAME.equals(searchProvider))
			search = new FlickrPagedSearch(args);
		else if (FlickrInterestingnessPagedSearch.NAME.equals(searchProvider))
			search = new FlickrInterestingnessPagedSearch(args);
		else if (ImgurPagedSearch.NAME.equals(searchProvider))
			search = new ImgurPagedSearch(args);
		else if (IconFinderPagedSearch.NAME.equals(searchProvider))
			search = new IconFinderPagedSearch(args);
		else if (__GoogleCSEImagesPagedSearch.NAME.equals(searchProvider))
			search = new __GoogleCSEImagesPagedSearch(args);
		else if (__YahooImagesPagedSearch.NAME.equals(searchProvider))
			search = new __YahooImagesPagedSearch(args);
		else
			throw new RuntimeException("Search provider could not be found: " + searchProvider);
		return search;
	}


	public static AbstractPagedImageSearch create(Activity activity, String searchProvider, String query)
	{
		AbstractPagedImageSearch search;
		// Each remote provider gets its key from string resources. The interestingness feed takes
		// no query, so the query is dropped for it.
		if (MediaQueryPagedImageSearch.NAME.equals(searchProvider))
			search = new MediaQueryPagedImageSearch(activity, query);
		else if (FilesystemPagedImageSearch.NAME.equals(searchProvider))
			search = new FilesystemPagedImageSearch(query);
		else if (FlickrPagedSearch.NAME.equals(searchProvider))
			search = new FlickrPagedSearch(query, activity.getString(R.string.flickr_api_key));
		else if (FlickrInterestingnessPagedSearch.NAME.equals(searchProvider))
			search = new FlickrInterestingnessPagedSearch(activity.getString(R.string.flickr_api_key));
		else if (ImgurPagedSearch.NAME.equals(searchProvider))
			search = new ImgurPagedSearch(query, activity.getString(R.string.imgur_client_id));
		else if (IconFinderPagedSearch.NAME.equals(searchProvider))
			search = new IconFinderPagedSearch(query, activity.getString(R.string.iconfinder_api_key));
		else if (__GoogleCSEImagesPagedSearch.NAME.equals(searchProvider))
		{
			// Google CSE also needs the search engine id and the device id.
			String key = activity.getString(R.string.googlecseimages_api_key),
					cx = activity.getString(R.string.googlecseimages_api_search_engine_id);
			search = new __GoogleCSEImagesPagedSearch(query, key, cx, _getDeviceUuid(activity));
		}
		else if (__YahooImagesPagedSearch.NAME.equals(searchProvider))
			search = new __YahooImagesPagedSearch(query);
		else
			throw new RuntimeException("Search provider could not be found: " + searchProvider);
		return search;
	}


	public static String _getDeviceUuid(Activity activity)
	{
		// Only the first caller's activity is used; later calls return the stored "user-" string.
		if (deviceUuid == null)
			deviceUuid = "user-" + DeviceUuidFactory.getDeviceUuid(activity).toString();
		return deviceUuid;
	}


	public static File getCachedDownload(URL url)
	{
		// A hit counts only if the file still exists and has content. Otherwise null tells the
		// caller to download again, and the stale entry stays in the map.
		String cacheFilepath = downloadsCacheFilepaths.get(url);
		if (cacheFilepath != null)
		{
			File file = new File(cacheFilepath);
			if (file != null && file.exists() && file.length() > 0)
				return file;
		}
		return null;
	}


	public static void putCachedDownload(URL url, File file)
	{
		// Stores the absolute path, replacing any earlier file recorded for the same URL.
		downloadsCacheFilepaths.put(url, file.getAbsolutePath());
	}
}
