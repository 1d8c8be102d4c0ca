/*
 * Runs a paged image search against the JSON endpoint in URL_BASE. Request values are stored with
 * _setParam and sent by fetch. readNextPage works out the start offset from the value stored under
 * PARAM_OFFSET, then fetches on a background AsyncTask and turns each entry of
 * responseData.results into a GoogleImageResult. Results, the end-of-results signal and errors go
 * back through the three callbacks given to readNextPage. setSkipResults and readNextPage share
 * the PARAM_OFFSET value, so a skip set before the first read decides where that read starts.
 */
package com.zalvotec.ImageSearchActivity.search.providers.google;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImagesPagedSearch extends AbstractPagedImageSearch {

	/**
	 * Stores the query, a page size of DEFAULT_PERPAGE and the quotaUser value; color or size
	 * filters can be added afterwards, before the first read.
	 */
	public GoogleImagesPagedSearch(String q, String quotaUser) {
		_setParam("q", q);
		_setParam(PARAM_COUNT, DEFAULT_PERPAGE);
		_setParam("quotaUser", quotaUser);
	}
	
	/**
	 * Copies the map as given, so no page size is stored unless the map has PARAM_COUNT; paging
	 * then falls back to DEFAULT_PERPAGE when it reads it.
	 */
	public GoogleImagesPagedSearch(Map<String, String> params) {
		mParams.putAll(params);
	}
	
	public static final String NAME = "googleimages";
	@Override public String getName() {
		return NAME;
	}

	public static final String PARAM_COUNT = "rsz";
	public static final String PARAM_OFFSET = "start"; // number of results to skip
	public static final int DEFAULT_PERPAGE = 8;

	public static String URL_BASE = "https://ajax.googleapis.com/ajax/services/search/images?v=1.0";
	public static final int DEFAULT_OFFSET = 0;

	
	public static enum ImgColor {
		BLACK("black"),
		BLUE("blue"),
		BROWN("brown"),
		GRAY("gray"),
		GREEN("green"),
		ORANGE("orange"),
		PINK("pink"),
		PURPLE("purple"),
		RED("red"),
		TEAL("teal"),
		WHITE("white"),
		YELLOW("yellow");
		
		public String code;
		
		ImgColor(String _code) {
			this.code = _code;
		}
		
		/**
		 * Matches without regard to case, so "Teal" gives TEAL; an unknown code gives null.
		 */
		public static ImgColor findByCode(String code) {
			for (ImgColor v : values()) {
				if (v.code.equalsIgnoreCase(code))
					return v;
			}
			return null;
		}
		
		@Override public String toString() {
			return code;
		}
	}
	
	/**
	 * ic must be non-null because its code is read directly.
	 */
	public void setImgColor(ImgColor ic) {
		_setParam("imgcolor", ic.code);
	}
	
	// the size parameter is a pipe separated list of accepted sizes
	public void setImgSz(int width_plus_height) {
		String s = null;
		// Picks the lowest band the sum reaches and accepts that size class and every larger one;
		// for example 800 reaches the 640 band and sends large|xlarge|xxlarge|huge.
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
		// Below 128 nothing is written, so any imgsz set earlier stays in place.
		if (s != null)
			_setParam("imgsz", s);
	}
	
	/**
	 * Example: skipping 16 results with the default 8 per page stores an offset of 8.
	 */
	@Override
	public void setSkipResults(int skipResults) {
		super.setSkipResults(skipResults);
		// The offset is also kept as a request parameter so the next readNextPage starts from it;
		// one page less is kept, since readNextPage advances it first.
		_setParam(PARAM_OFFSET, skipResults - getIntParam(PARAM_COUNT, DEFAULT_PERPAGE));
	}

	/**
	 * Every listed key is required; if one is missing, the constructor throws JSONException and
	 * readNextPage drops the whole page.
	 */
	public static class GoogleImageResult extends Result {
		private static final long serialVersionUID = -1404816568961271353L;
		public int width, height, tbWidth, tbHeight;
		public String unescapedUrl, url, visibleUrl, title, titleNoFormatting, originalContextUrl, content, contentNoFormatting, tbUrl;
		
		public GoogleImageResult(JSONObject json) throws JSONException {
			width = json.getInt("width");
			height = json.getInt("height");
			tbWidth = json.getInt("tbWidth");
			tbHeight = json.getInt("tbHeight");
			unescapedUrl = json.getString("unescapedUrl");
			url = json.getString("url");
			visibleUrl = json.getString("visibleUrl");
			title = json.getString("title");
			titleNoFormatting = json.getString("titleNoFormatting");
			originalContextUrl = json.getString("originalContextUrl");
			content = json.getString("content");
			contentNoFormatting = json.getString("contentNoFormatting");
			tbUrl = json.getString("tbUrl");
		}
		
		/**
		 * Reports no title, even though the title fields are parsed and kept public.
		 */
		@Override public String getTitle() { return null; }

		@Override public String getContextUrl() {
			return originalContextUrl;
		}

		@Override public int getWidth() {
			return width;
		}

		@Override public int getHeight() {
			return height;
		}

		/**
		 * When true, getThumbUrl always returns the thumbnail, whatever size is requested.
		 */
		protected boolean imageUnsuitableAsThumb = false;
		public void setImageUnsuitableAsThumb(boolean imageUnsuitableAsThumb) {
			this.imageUnsuitableAsThumb = imageUnsuitableAsThumb;
		}
		
		@Override public String getImageUrl() {
			return url;
		}

		/**
		 * Returns the thumbnail when the requested size fits inside it, when the image is flagged
		 * unsuitable, or when the requested area is at most the geometric mean of the thumbnail
		 * and full areas. For a 150x100 thumb of a 1500x1000 image that mean is
		 * sqrt(15000*1500000)=150000, so a 300x300 request (90000) still gets tbUrl. The double
		 * cast keeps the four-way product from overflowing int.
		 */
		@Override public String getThumbUrl(Size idealSize, boolean fillCrop) {
			return // size is small 
					idealSize.width <= tbWidth && idealSize.height <= tbHeight ? tbUrl : 
					imageUnsuitableAsThumb ? tbUrl :
						// size is a thumbnail
						idealSize.width * idealSize.height <= Math.sqrt((double) tbWidth * tbHeight * width * height) 
						? tbUrl : unescapedUrl;
		}
	}
	
	
	/**
	 * Ignores the limit passed in and allows one fetch at a time.
	 */
	@Override public int getConcurrentFetchLimit(int apiConcurrentFetchLimit) {
		return 1;
	}

	@Override public void readNextPage(final Runnable1<List<Result>> onResults, final Runnable onNoMoreResults, final Runnable1<String> onError) {
		final int perpage = getIntParam(PARAM_COUNT, DEFAULT_PERPAGE);
		// start is fixed here on the calling thread, and the task and its callbacks all use this
		// same value.
		final int start = getIntParamInc(PARAM_OFFSET, perpage, DEFAULT_OFFSET);
		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {

			@Override protected Void doInBackground(Void... params) {
				String errorMsg = "There was an error accessing the Google Image service";
				try {
					// Writes start back into the parameters so the request built by fetch carries
					// it.
					_setParam(PARAM_OFFSET, start);
						
					// Sends the local host address both as userip and as the HEADER_PREFIX Referer
					// entry.
					_setParam("userip", InetAddress.getLocalHost().getHostAddress());
					
					_setParam(HEADER_PREFIX + "Referer", InetAddress.getLocalHost().getHostAddress());
					
					JSONObject data = new JSONObject(fetch(URL_BASE));
					// A cancelled task returns without any callback, not even onError; the finally
					// block still clears mFetching.
					if (isCancelled())
						return null;
					if (data.getInt("responseStatus") == 200) {
						JSONArray listJson = data.getJSONObject("responseData").getJSONArray("results");
						ArrayList<Result> result = new ArrayList<>(); 
						for (int i = 0; i < listJson.length(); i++) {
							GoogleImageResult res = new GoogleImageResult(listJson.getJSONObject(i));
							if (isValidResult(res))
								result.add(res);
						}
						_triggerOnResults(onResults, result, start);
						// The page counts as short, and so marks the end, when the raw entry count
						// is below perpage, counted before invalid results are filtered out.
						_triggerOnNoMoreResults(onNoMoreResults, listJson.length() < perpage);
						errorMsg = null;
					}
					else if ("out of range start".equals(data.getString("responseDetails"))) {
						_triggerOnNoMoreResults(onNoMoreResults, true);
						errorMsg = null;
					}
					else {
						D.e("Google image search error: " + data + " [start=" + start + "]");
						errorMsg = data.getString("responseDetails");
						if (onNoMoreResults != null && "out of range start".equals(errorMsg)) {
							onNoMoreResults.run();
							errorMsg = null;
						}
					}
				}
				catch (SSLHandshakeException e) {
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

}
