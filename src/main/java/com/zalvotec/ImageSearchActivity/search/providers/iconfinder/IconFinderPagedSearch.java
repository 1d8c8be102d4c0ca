/*
 * Searches the Icon Finder JSON service one page at a time. The constructor stores the query, the
 * page size, the key and a price filter as parameters. setSkipResults sets the page counter, and
 * each readNextPage call advances it and fetches on a background task. Icons become
 * IconFinderResult objects, which are filtered by isValidResult and passed on with their starting
 * offset, followed by an end check and an error callback.
 */
package com.zalvotec.ImageSearchActivity.search.providers.iconfinder;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Num;
import com.zalvotec.helpers.Str;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IconFinderPagedSearch extends AbstractPagedImageSearch {

	public final static String NAME = "iconfinder";

	public static String URL_BASE = "https://www.iconfinder.com/json/search/";

	public final static String PARAM_PAGE = "p";
	public final static int DEFAULT_PAGE = 0;
	public final static String PARAM_PERPAGE = "c";
	public final static int DEFAULT_PERPAGE = 50;


	public IconFinderPagedSearch(String q, String apiKey) {
		_setParam("q", q);
		_setParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		_setParam("api_key", apiKey);
		_setParam("price", "nonpremium");
	}

	public IconFinderPagedSearch(Map<String, String> params) {
		// everything should be provided, there are no defaults here
		_setParams(params);
	}


	@Override
	public void setSkipResults(int skipResults) {
		super.setSkipResults(skipResults);

		// correct start parameters
		int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		// Integer division already rounds down, so floor only converts; with 50 per page, skipping
		// 120 results reads page 2 next; one less is kept, since readNextPage advances it first.
		int page = (int)Math.floor(skipResults / perPage);
		_setParam(PARAM_PAGE, DEFAULT_PAGE + page - 1);
	}

	@Override
	public String getName() {
		return NAME;
	}


	int mCurrentPageIndex = -1;

	@Override
	public void readNextPage(final Runnable1<List<Result>> onResults, final Runnable onNoMoreResults, final Runnable1<String> onError) {
		int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		// The page comes from the stored page parameter through getIntParamInc and is captured as
		// final, so the request, the offset and the end check all use one number.
		final int pageIndex = getIntParamInc(PARAM_PAGE, 1, DEFAULT_PAGE);

		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				String errorMsg = "There was an error accessing the Icon Finder service";
				try {
					// The page is stored again just before fetch, which is given only the base
					// URL.
					_setParam(PARAM_PAGE, pageIndex);
					JSONObject response = new JSONObject(fetch(URL_BASE));
					// A cancelled task returns here without any callback; the finally block still
					// clears mFetching.
					if (isCancelled())
						return null;

					if (response.has("searchresults")) {
						JSONArray resultsJson = response.getJSONObject("searchresults").getJSONArray("icons");
						final ArrayList<Result> results = new ArrayList<>();
						for (int i = 0; i < resultsJson.length(); i++) {
							IconFinderResult result = new IconFinderResult(resultsJson.getJSONObject(i));
							if (isValidResult(result))
								results.add(result);
						}

						// The offset is the index of the first result on the page: page 2 at 50
						// per page starts at 100.
						_triggerOnResults(onResults, results, pageIndex * perPage);
						// The end is judged by the raw icon count before invalid results are
						// dropped, so a full page of 50 still allows another read.
						_triggerOnNoMoreResults(onNoMoreResults, resultsJson.length() < perPage);
						errorMsg = null;
					} else
						D.e("Icon Finder search error: " + response);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (SSLHandshakeException she) {
					errorMsg = ERROR_MSG_SSL_HANDSHAKE;
					she.printStackTrace();
				}
				catch (MalformedURLException e) { e.printStackTrace(); }
				catch (IOException e) { e.printStackTrace(); }
				catch (JSONException e) { e.printStackTrace(); }
				finally {
					mFetching = false;
				}

				// Also reached on success, with errorMsg null. A missing searchresults key or a
				// JSON, I/O or not-found failure keeps the generic text, and an SSL handshake
				// failure uses ERROR_MSG_SSL_HANDSHAKE.
				_triggerOnError(onError, errorMsg);
				return null;
		}
	});
}

	public static class IconFinderResult extends Result {

		private static final long serialVersionUID = 6655419825657096373L;

		public String image;
		public int id;
		public int size;
		public List<String> tags;


		public IconFinderResult(JSONObject obj) throws JSONException {
			image = obj.getString("image");
			// A missing size or id becomes -1. A missing image makes getString throw
			// JSONException, which fails the whole page in readNextPage.
			size = obj.optInt("size", -1);
			id = obj.optInt("id", -1);
			JSONArray tagsArr = obj.optJSONArray("tags");
			if (tagsArr != null) {
				tags = new ArrayList<>(tagsArr.length());
				for (int ti = 0; ti < tagsArr.length(); ti++)
					tags.add(tagsArr.getString(ti));
			}
		}

		@Override
		public String getTitle() {
			return Str.join(", ", tags);
		}

		@Override
		public String getContextUrl() {
			return "https://www.iconfinder.com/icons/" + id + "/";
		}

		@Override
		public int getWidth() {
			return size;
		}

		@Override
		public int getHeight() {
			return size;
		}

		@Override
		public String getImageUrl() {
			return image;
		}

		@Override
		public String getThumbUrl(Size idealSize, boolean fillCrop) {
			int w = Math.max(idealSize.width, idealSize.height);
			int size;
			// Icons of 16 pixels or less keep their own size. Otherwise the larger wanted side is
			// rounded up to a power of two and clamped to 16..size, so a 100x70 request on a 512
			// icon gives 128.
			if (this.size <= 16)
				size = this.size;
			else
				size = Num.clamp(_nextPowerOf2(w), 16, this.size);

			String url = this.image;
			// Each rewrite changes only the first match and leaves the URL unchanged when no
			// listed size appears: .../512x512/...-512.png becomes .../128x128/...-128.png.
			url = url.replaceFirst("/(16x16|32x32|64x64|128x128|512x512|1024x1024|2048x2048)/", "/" + size + "x" + size + "/");
			url = url.replaceFirst("-(16|32|64|128|512|1024|2048)([.][a-z]+)$", "-" + size + "$2");

			return url;
		}
	    protected int _nextPowerOf2(int size) {
	    	// Rounds the base-2 logarithm up, so 100 gives 2^7 = 128.
	    	double e = Math.log(size) / Math.log(2);
	    	return (int)Math.pow(2, Math.ceil(e));
	    }

}



}
