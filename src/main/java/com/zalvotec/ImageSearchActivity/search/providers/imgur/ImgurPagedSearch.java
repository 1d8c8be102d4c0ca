/*
 * Searches the Imgur gallery API page by page, with pages numbered from 1 and a fixed 20 results
 * per page. The constructor stores the query and a Client-ID authorization value as parameters.
 * setSkipResults positions the page counter, and readNextPage advances it and fetches on a
 * background task. Gallery entries that have a type become ImgurResult objects, and ImgurResult
 * builds image and thumbnail URLs from the item id plus a size-letter suffix.
 */
package com.zalvotec.ImageSearchActivity.search.providers.imgur;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImgurPagedSearch extends AbstractPagedImageSearch {

	public static final String NAME = "imgur";

	public static String URL_BASE = "https://api.imgur.com/3/gallery/search/viral";

    public final static String PARAM_PAGE = META_PREFIX + "page";
    public final static int DEFAULT_PAGE = 1;

	// TODO not configurable ?
	public final static int DEFAULT_PERPAGE = 20;


	public ImgurPagedSearch(String q, String clientId) {
		_setParam("q", q);
		// The credential is stored as a parameter named with HEADER_PREFIX rather than as a plain
		// query parameter.
		_setParam(HEADER_PREFIX + "Authorization", "Client-ID " + clientId);
	}

	public ImgurPagedSearch(Map<String, String> params) {
		// everything should be provided, there are no defaults here
		_setParams(params);
	}


	@Override
	public String getName() {
		return NAME;
	}


	@Override
	public void setSkipResults(int skipResults) {
		super.setSkipResults(skipResults);
        // Pages start at 1 here, so skipping 45 results with 20 per page reads page 1 + 2 = 3
        // next; one less is kept, since readNextPage advances it first.
        int page = (int)Math.floor(skipResults / DEFAULT_PERPAGE);
        _setParam(PARAM_PAGE, DEFAULT_PAGE + page - 1);
	}



	@Override
	public void readNextPage(final Runnable1<List<Result>> onResults, final Runnable onNoMoreResults, final Runnable1<String> onError) {
		final int page = getIntParamInc(PARAM_PAGE, DEFAULT_PAGE, DEFAULT_PAGE);
		// The page is written back at once, before the task starts, so a following readNextPage
		// call continues from it.
		_setParam(PARAM_PAGE, page);

		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				String errorMsg = "There was an error accessing the Imgur service";
				try {
					// The page goes into the URL path, for example .../search/viral/3.
					JSONObject response = new JSONObject(fetch(URL_BASE + "/" + page));
					if (isCancelled())
						return null;

					// getBoolean throws JSONException when success is absent, which ends in the
					// generic error message.
					if (response.getBoolean("success")) {
						JSONArray resultsJson = response.getJSONArray("data");
						final ArrayList<Result> results = new ArrayList<>();
						for (int i = 0; i < resultsJson.length(); i++)
							if (resultsJson.getJSONObject(i).has("type")) {
								ImgurResult result = new ImgurResult(resultsJson.getJSONObject(i));
								if (isValidResult(result))
									results.add(result);
							}

						// Pages start at 1, so page 3 begins at offset (3 - 1) * 20 = 40.
						_triggerOnResults(onResults, results, (page - 1) * DEFAULT_PERPAGE);
						_triggerOnNoMoreResults(onNoMoreResults, resultsJson.length() < DEFAULT_PERPAGE);
						errorMsg = null;
					} else
						D.e("Imgur search error: " + response);

				} catch (SSLHandshakeException she) {
					errorMsg = ERROR_MSG_SSL_HANDSHAKE;
					she.printStackTrace();
				}
				catch (IOException | JSONException e) {
					e.printStackTrace();
				} finally {
					mFetching = false;
				}

				// Runs on every non-cancelled path. errorMsg is null on success, the SSL message
				// after a handshake failure, and the generic text otherwise.
				_triggerOnError(onError, errorMsg);
				return null;
			}
		});
	}



	public static class ImgurResult extends Result {

		private static final long serialVersionUID = 1964277319068859066L;

		public String id;
		public String title;
		public String type;
		public int width;
		public int height;
		public int size;
		public int views;
		public String section;

		public ImgurResult(JSONObject obj) throws JSONException {
			id = obj.getString("id");
			title = _optString(obj, "title");
			type = _optString(obj, "type");
			width = obj.optInt("width", -1);
			height = obj.optInt("height", -1);
			size = obj.optInt("size", -1);
			views = obj.optInt("views", -1);
			section = _optString(obj, "section");
		}
		protected String _optString(JSONObject obj, String name) {
			// isNull is true both for a missing key and for JSON null, so either case gives null
			// instead of the text "null".
			return obj.isNull(name) ? null : obj.optString(name, null);
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getContextUrl() {
			return "http://i.imgur.com/" + id;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		@Override
		public String getImageUrl() {
			return getImageUrl("");
		}

		@Override
		public String getThumbUrl(Size idealSize, boolean fillCrop) {
			// fillCrop only matters up to 160 pixels. 150x100 with fillCrop gives suffix b and
			// without it gives t, while 500x300 gives l either way. Anything above 1024 on a side
			// gets the unsuffixed image.
			if (idealSize.width <= 60 && idealSize.height <= 60 && fillCrop)
				return getImageUrl("s");
			else if (idealSize.width <= 160 && idealSize.height <= 160 && fillCrop)
				return getImageUrl("b");
			else if (idealSize.width <= 160 && idealSize.height <= 160)
				return getImageUrl("t");
			else if (idealSize.width <= 320 && idealSize.height <= 320)
				return getImageUrl("m");
			else if (idealSize.width <= 640 && idealSize.height <= 640)
				return getImageUrl("l");
			else if (idealSize.width <= 1024 && idealSize.height <= 1024)
				return getImageUrl("h");
			else
				return getImageUrl();
		}

		public String getImageUrl(String sizeSuffix) {
			// Every URL ends in .jpg whatever the stored type is, and getImageUrl passes an empty
			// suffix.
			return "http://i.imgur.com/" + id + sizeSuffix + ".jpg";
		}

	}


}
