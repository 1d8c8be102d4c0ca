/*
 * Pages through a JSON image search service whose requests are signed with an OAuth HMAC-SHA1
 * consumer and sent through StHttpRequest on a background AsyncTask. The mStart offset is shared
 * between setSkipResults and readNextPage. Each read advances it by one page before the request,
 * then sends it as "start". Entries from responseData.results become GoogleImageResult objects,
 * are filtered by isValidResult and are delivered with that offset. A page with fewer than
 * mPerPage entries, or an "out of range start" reply, marks the end of results.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.debug.D;
import com.zalvotec.utils.StHttpRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.signature.SignatureMethod;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class __YahooImagesPagedSearch extends AbstractPagedImageSearch {
	public static final String NAME = "yahooimages";
	public static String URL_BASE = "https://yboss.yahooapis.com/ysearch/images/";

	/**
	 * Page size: it only steps mStart and decides whether a page was the last; it is not sent as a
	 * request parameter here.
	 */
	int mPerPage = 35;
	/**
	 * -1 means no page has been read yet, so the next readNextPage starts at 0.
	 */
	int mStart = -1;

	public __YahooImagesPagedSearch(String query) {
		// The query goes in as "q"; no other parameters are preset.
		_setParam("q", query);
	}

	public __YahooImagesPagedSearch(Map<String, String> params) {
		// The given parameters are copied in as they are, with no defaults added.
		mParams.putAll(params);
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void setSkipResults(int resultsToSkip) {
		super.setSkipResults(resultsToSkip);
		// readNextPage adds mPerPage first, so the first read starts at resultsToSkip.
		mStart = resultsToSkip - mPerPage;
	}

	@Override
	public void readNextPage(final Runnable1<List<Result>> onResults, final Runnable onNoMoreResults, final Runnable1<String> onError) {
		// The first call starts at 0 and each later call advances by one page, so with 35 per page
		// the starts are 0, 35, 70.
		mStart = mStart == -1 ? 0 : mStart + mPerPage;
		this.mActiveTask = this.executeTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// This generic text stays as the error for IOException, JSONException and OAuth
				// signing failures, which are only printed.
				String errorMsg = "There was an error accessing the Yahoo Images service";
				try {
					// mStart is read here, inside the task, so it must not change between
					// readNextPage and the task running.
					_setParam("start", mStart);
					StHttpRequest httpsRequest = new StHttpRequest();
					OAuthConsumer consumer = new DefaultOAuthConsumer(
							"YOUR_CONSUMER_KEY",
							"YOUR_CONSUMER_SECRET", SignatureMethod.HMAC_SHA1);
					httpsRequest.setOAuthConsumer(consumer);
					D.e("url="+buildUrl(URL_BASE));
					// The HTTP response code is only logged; success is judged by the JSON
					// "responseStatus" below.
					int responseCode = httpsRequest.sendGetRequest(__YahooImagesPagedSearch.this.buildUrl(URL_BASE));
					D.e("responseCode="+responseCode);
					D.e("httpsRequest.getResponseBody()="+httpsRequest.getResponseBody());
					JSONObject response = new JSONObject(httpsRequest.getResponseBody());
					// A cancelled task returns here without any callback, not even onError, though
					// the finally block still clears mFetching.
					if (isCancelled()) return null;
					if (response.getInt("responseStatus") == 200) {
						JSONArray resultsJson = response.getJSONObject("responseData").getJSONArray(
								"results");
						List<Result> results = new ArrayList<Result>();
						for (int i = 0; i < resultsJson.length(); i++) {
							// Each of the thirteen fields is required, so one incomplete entry
							// throws JSONException and the whole page goes to the error path.
							GoogleImageResult result = new GoogleImageResult(resultsJson.getJSONObject(i));
							if (isValidResult(result)) results.add(result);
						}
						_triggerOnResults(onResults, results, mStart);
						// The count is taken before filtering, so 35 raw entries with some
						// rejected still allow another page, while 20 raw entries end the search.
						_triggerOnNoMoreResults(onNoMoreResults, resultsJson.length() < mPerPage);
						errorMsg = null;
					} else {
						// An out-of-range start is reported as the end of results, not as an
						// error.
						if ("out of range start".equals(response.getString("responseDetails"))) {
							_triggerOnNoMoreResults(onNoMoreResults, true);
							errorMsg = null;
						} else {
							D.e("Google image search error: " + response + " [mStart=" + mStart + "]");
							errorMsg = response.getString("responseDetails");
							if (onNoMoreResults != null && "out of range start".equals(errorMsg)) {
								onNoMoreResults.run();
								errorMsg = null;
							}	
						}
					}
				} catch (SSLHandshakeException she) {
					errorMsg = ERROR_MSG_SSL_HANDSHAKE;
					she.printStackTrace();
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				} catch (OAuthMessageSignerException | OAuthExpectationFailedException | OAuthCommunicationException e) {
					e.printStackTrace();
				} finally {
					// This runs even on the early return for cancellation, so a new fetch is never
					// blocked by a cancelled one.
					mFetching = false;
				}
				// Every handled path has set errorMsg to null before this point.
				_triggerOnError(onError, errorMsg);
				return null;
			}
		});
	}

	/**
	 * Maps the sum of width and height to a "|"-joined list of size names, each band also allowing
	 * every larger one; for example, 1000 falls in the 640 band and gives
	 * "large|xlarge|xxlarge|huge". Below 128 nothing is set, so an earlier "imgsz" value stays.
	 */
	public void setParamImgSz(int minWidthPlusHeight) {
		String imgsz = null;
		if (minWidthPlusHeight >= 2800)
			imgsz = "huge";
		else if (minWidthPlusHeight >= 1792)
			imgsz = "xxlarge|huge";
		else if (minWidthPlusHeight >= 1400)
			imgsz = "xlarge|xxlarge|huge";
		else if (minWidthPlusHeight >= 640)
			imgsz = "large|xlarge|xxlarge|huge";
		else if (minWidthPlusHeight >= 256)
			imgsz = "medium|large|xlarge|xxlarge|huge";
		else if (minWidthPlusHeight >= 128)
			imgsz = "small|medium|large|xlarge|xxlarge|huge";
		if (imgsz != null) _setParam("imgsz", imgsz);
	}
	
	@Override
	public int getConcurrentFetchLimit(int preferredLimit) {
		// mStart is one shared counter advanced on each call, so this returns 1 whatever limit is
		// preferred.
		return 1;
	}
	
	public static class GoogleImageResult extends Result {
		private static final long serialVersionUID = -1404816568961271353L;
		public int width, height, tbWidth, tbHeight;
		public String unescapedUrl, url, visibleUrl, title, titleNoFormatting, originalContextUrl;
		public String content, contentNoFormatting, tbUrl;
		/**
		 * Set by the caller; when true, getThumbUrl returns the thumbnail once the requested size
		 * exceeds it.
		 */
		protected boolean imageUnsuitableAsThumb = false;
		
		public GoogleImageResult(JSONObject o) throws JSONException {
			width = o.getInt("width");
			height = o.getInt("height");
			tbWidth = o.getInt("tbWidth");
			tbHeight = o.getInt("tbHeight");
			unescapedUrl = o.getString("unescapedUrl");
			url = o.getString("url");
			visibleUrl = o.getString("visibleUrl");
			title = o.getString("title");
			titleNoFormatting = o.getString("titleNoFormatting");
			originalContextUrl = o.getString("originalContextUrl");
			content = o.getString("content");
			contentNoFormatting = o.getString("contentNoFormatting");
			tbUrl = o.getString("tbUrl");
			D.e(width+"x"+height+"  --  "+url);
		}

		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public String getContextUrl() {
			return null;
		}

		@Override
		public int getWidth() {
			return width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		public void setImageUnsuitableAsThumb(boolean imageUnsuitableAsThumb) {
			this.imageUnsuitableAsThumb = imageUnsuitableAsThumb;
		}

		@Override
		public String getImageUrl() {
			// TODO check if the image fits the thumbnail size well, and if not, use the original image
			return url;
		}

		/**
		 * The last test compares the requested area with the geometric mean of the thumbnail and
		 * full-image areas, computed in double so the product cannot overflow int. With a 150x100
		 * thumbnail and a 1600x1200 image the mean is about 169706, so 300x200 (60000) still uses
		 * tbUrl while 800x600 (480000) gets unescapedUrl.
		 */
		@Override
		public String getThumbUrl(Size idealSize, boolean fillCrop) {
			// TODO We should upscale the supplied thumbnail if it is much smaller, but then we
			// should decrease the quality a bit so it wouldn't end up a big file.
			return
				idealSize.width <= tbWidth && idealSize.height <= tbHeight ? tbUrl : // we can use the given image at this size
				imageUnsuitableAsThumb ? tbUrl : // we know image isn't suitable anyway so use at least thumb
				idealSize.width * idealSize.height <= Math.sqrt((double) tbWidth * tbHeight * width * height) ? tbUrl : // it makes sense to upscale thumb just a little
				unescapedUrl; // we need much larger image
		}
	}
}
