/*
 * Pages through image results from the search endpoint in URL_BASE. The constructor stores the
 * key, cx, query, page size and image search type. readNextPage moves mStart forward one page,
 * fetches on an AsyncTask, turns each returned item into a GoogleCseImageResult and reports
 * through the caller's three callbacks. mStart is shared by setSkipResults and readNextPage, and
 * -1 marks that no page has been read yet.
 */
package com.zalvotec.ImageSearchActivity.search.providers.google;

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

public class __GoogleCSEImagesPagedSearch extends AbstractPagedImageSearch {

	/**
	 * mPerPage is already 10 here, because field initializers run before the constructor body.
	 */
	public __GoogleCSEImagesPagedSearch(String q, String apiKey, String cxCode, String quotaUser) {
		_setParam("key", apiKey);
		_setParam("quotaUser", quotaUser);
		_setParam("q", q);
		_setParam("cx", cxCode);
		_setParam("num", mPerPage); // number of results per page
		_setParam("searchType", "image");
	}
	
	/**
	 * Copies the map as given; mPerPage stays 10 whatever "num" the map holds, so offsets and the
	 * end check assume 10.
	 */
	public __GoogleCSEImagesPagedSearch(Map<String, String> params) {
		mParams.putAll(params);
	}
	
	public static final String NAME = "googlecseimages";
	@Override public String getName() {
		return NAME;
	}

	/**
	 * Page size used both for stepping mStart and for the short-page end check.
	 */
	int mPerPage = 10;
	int mStart = -1;
	public static String URL_BASE = "https://www.googleapis.com/customsearch/v1";

	
	/**
	 * Example: skipping 30 stores 20, and the next read moves it to 30.
	 */
	@Override
	public void setSkipResults(int skipResults) {
		super.setSkipResults(skipResults);
		// readNextPage adds mPerPage first (or starts at 0 from -1), so the first read starts at
		// skipResults.
		mStart = skipResults - mPerPage;
	}

	public static class GoogleCseImageResult extends Result {
		private static final long serialVersionUID = 7345869472042445976L;
		public String link;
		public String snippet;
		public int width, height, thumbnailWidth, thumbnailHeight;
		public String contextLink, thumbnailLink;
		
		/**
		 * The image sub-object and every listed key are required; if any is missing, JSONException
		 * drops the whole page.
		 */
		public GoogleCseImageResult(JSONObject json) throws JSONException {
			link = json.getString("link");
			snippet = json.getString("snippet");
			JSONObject imageJson = json.getJSONObject("image");
			contextLink = imageJson.getString("contextLink");
			height = imageJson.getInt("height");
			width = imageJson.getInt("width");
			thumbnailLink = imageJson.getString("thumbnailLink");
			thumbnailHeight = imageJson.getInt("thumbnailHeight");
			thumbnailWidth = imageJson.getInt("thumbnailWidth");
		}
		
		/**
		 * The snippet serves as the title.
		 */
		@Override public String getTitle() { return snippet; }

		@Override public String getContextUrl() {
			return contextLink;
		}

		@Override public int getWidth() {
			return width;
		}

		@Override public int getHeight() {
			return height;
		}

		
		@Override public String getImageUrl() {
			return link;
		}

		/**
		 * Same choice as the other provider, with no unsuitable-image flag: the thumbnail is used
		 * when the request fits inside it or its area is at most sqrt(thumbArea*imageArea), and
		 * otherwise the full link.
		 */
		@Override public String getThumbUrl(Size idealSize, boolean fillCrop) {
			return // size is small 
					idealSize.width <= thumbnailWidth && idealSize.height <= thumbnailHeight ? thumbnailLink : 
						// size is a thumbnail
						idealSize.width * idealSize.height <= Math.sqrt((double) thumbnailWidth * thumbnailHeight * width * height) 
						? thumbnailLink : link ;
		}
	}
	
	
	@Override public int getConcurrentFetchLimit(int apiConcurrentFetchLimit) {
		return 1;
	}

	@Override public void readNextPage(final Runnable1<List<Result>> onResults, final Runnable onNoMoreResults, final Runnable1<String> onError) {
		// The first call starts at 0 and each later call adds one page: 0, 10, 20.
		if (mStart == -1)
			mStart = 0;
		else
			mStart += mPerPage;
		// The task reads mStart when it runs rather than a copy taken here.
		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {

			@Override protected Void doInBackground(Void... params) {
				String errorMsg = "There was an error accessing the Google Image service";
				try {
					// build URL
					_setParam("prettyPrint", "false");
					// Limits the response to exactly the properties GoogleCseImageResult reads.
					_setParam("fields", "items(link,snippet,image(contextLink,height,width,thumbnailLink,thumbnailHeight,thumbnailWidth))");
					// Offset 0 sends no start parameter; once set it stays in mParams for later
					// pages. The service counts results from 1.
					if (mStart > 0)
						_setParam("start", mStart + 1);
					JSONObject data = new JSONObject(fetch(URL_BASE));
					if (isCancelled())
						return null;
					if (!data.has("error")) { // no error
						// The service leaves "items" out when nothing matches: an empty page.
						JSONArray listJson = data.has("items") ? data.getJSONArray("items") : new JSONArray();
						ArrayList<Result> result = new ArrayList<>(); 
						for (int i = 0; i < listJson.length(); i++) {
							GoogleCseImageResult res = new GoogleCseImageResult(listJson.getJSONObject(i));
							if (isValidResult(res))
								result.add(res);
						}
						// mStart is passed as the position of the first result on this page.
						_triggerOnResults(onResults, result, mStart);
						// The entry count is taken before filtering, so only a short raw page ends
						// the results.
						_triggerOnNoMoreResults(onNoMoreResults, listJson.length() < mPerPage);
						
						errorMsg = null;
					}
					else { // has error
						// The error object carries a message and a code; an "Invalid Value"
						// message is taken as the end of results instead of an error.
						D.e("Google image search error: " + data.getJSONObject("error").getString("message") + " [code=" + data.getJSONObject("error").getString("code") + ", mStart=" + mStart + "]");
						errorMsg = data.getJSONObject("error").getString("message");
						if (onNoMoreResults != null && "Invalid Value".equals(errorMsg)) {
							onNoMoreResults.run();
							errorMsg = null;
						}
					}
				}
				catch (SSLHandshakeException e) {
					// A handshake failure gets its own message; other I/O or parse failures keep
					// the generic one.
					errorMsg = ERROR_MSG_SSL_HANDSHAKE;
					e.printStackTrace();
				}
				catch (IOException | JSONException e) {
					e.printStackTrace();
				}
				finally { 
					// Cleared on every exit from the try, including the cancelled return.
					mFetching = false; 
				}
				
				_triggerOnError(onError, errorMsg);
				return null;
			}
			
		});
	}
		
	/**
	 * Same bands as setImgSz in GoogleImagesPagedSearch: 300 sends medium and every larger class,
	 * and below 128 nothing is written.
	 */
	public void setParamImgSz(int width_plus_height) {
		String s = null;
		if (width_plus_height >= 2800)
			s = "huge";
		else if (width_plus_height >= 1792)
			s = "xxlarge|huge";
		else if (width_plus_height >= 1400)
			s = "xlarge|xxlarge|huge";
		else if (width_plus_height >= 640)
			s = "large|xlarge|xxlarge|huge";
		else if (width_plus_height >= 256)
			s = "medium|large|xlarge|xxlarge|huge";
		else if (width_plus_height >= 128)
			s = "small|medium|large|xlarge|xxlarge|huge";
		if (s != null)
			_setParam("imgsz", s);
	}
}
