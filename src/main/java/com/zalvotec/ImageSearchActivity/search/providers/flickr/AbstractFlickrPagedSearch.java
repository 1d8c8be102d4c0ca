/*
 * Shared base for searches on the Flickr REST endpoint. Subclass constructors set "method" and
 * "api_key" and then call _setParamDefaults. readNextPage takes the page number from the
 * parameters, fetches JSON on a background task, and turns photos.photo entries into FlickrResult
 * objects reported with an offset of (page - 1) * per_page. FlickrResult builds static image URLs
 * from farm, server, id and secret plus a size suffix. ColorCode supplies values for the
 * "color_codes" filter.
 */
package com.zalvotec.ImageSearchActivity.search.providers.flickr;

import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFlickrPagedSearch extends AbstractPagedImageSearch {
	public static String URL_BASE = "https://api.flickr.com/services/rest/";
	public static final String PARAM_PAGE = "page";
	public static final String PARAM_PERPAGE = "per_page";
	public static final int DEFAULT_PAGE = 1;
	public static final int DEFAULT_PERPAGE = 50;

	/**
	 * Sets per-page size, media type and license through _setParamDefault; getIntParam also falls
	 * back to 50 when "per_page" is absent.
	 */
	protected void _setParamDefaults() {
		_setParamDefault(PARAM_PERPAGE, DEFAULT_PERPAGE);
		_setParamDefault("media", "photos");
		_setParamDefault("license", "4,5");
	}
	
	/**
	 * Each constant pairs the code that is sent to the service with a color name used for lookup;
	 * toString returns the code.
	 */
	public enum ColorCode {
		RED					("0", "red"),
		DARK_ORANGE			("1", "brown"),
		ORANGE				("2", "orange"),
		PALE_PINK			("b", "pink"),
		LEMON_YELLOW		("4", "lemon yellow"),
		SCHOOL_BUS_YELLOW	("3", "supernova"),
		GREEN				("5", "chartreuse"),
		DARK_LIME_GREEN		("6", "green"),
		CYAN				("7", "teal"),
		BLUE				("8", "blue"),
		VIOLET				("9", "purple"),
		PINK				("a", "persian rose"),
		WHITE				("c", "white"),
		GRAY				("d", "gray"),
		BLACK				("e", "black");
		
		protected String code, closestColorName;
		/**
		 * The name match ignores case and the first constant in declaration order wins; null means
		 * no constant has that name.
		 */
		public static ColorCode findByClosestColorName(String closestColorName) {
			for (ColorCode code : ColorCode.values()) {
				if (code.closestColorName.equalsIgnoreCase(closestColorName)) return code;
			}
			return null;
		}
		ColorCode(String code, String closestColorName) {
			this.code = code;
			this.closestColorName = closestColorName;
		}
		@Override
		public String toString() {
			return code;
		}
	}
	/**
	 * The constants are joined with commas; each constant's string form is its code.
	 */
	public void setColorCodes(ColorCode ... colorCodes) {
		_setParam("color_codes", Str.join(",", colorCodes, "", ""));
	}

	@Override
	public void setSkipResults(int resultsToSkip) {
		super.setSkipResults(resultsToSkip);
		int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		// This converts a result offset into a 1-based page index by integer division, less the
		// one that readNextPage adds; for example, skipping 120 at 50 per page reads page 3 next,
		// so the partial page is re-read from its start.
		_setParam(PARAM_PAGE, (int) Math.floor(resultsToSkip / perPage));
	}

	/**
	 * When true, "tags" is added to the requested extras; FlickrResult reads tags with optString,
	 * so a missing tags field gives null.
	 */
	protected boolean mGetExtrasTags = false;
	@Override
	public void readNextPage(Runnable1<List<Result>> onResults, final Runnable onNoMoreResults, final Runnable1<String> onError) {
		// Both values are taken on the calling thread before the task starts, and the page is then
		// written back as the request parameter inside the task.
		final int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		final int page = getIntParamInc(PARAM_PAGE, DEFAULT_PAGE, DEFAULT_PAGE); // increases by default by 1
		this.mActiveTask = this.executeTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String errorMsg = "There was an error accessing the Flickr service";
				try {
					_setParam(PARAM_PAGE, page);
					_setParam("format", "json");
					_setParam("nojsoncallback", "1");
					_setParam("extras", "url_t,url_m,url_n,url_z,url_c,url_l,url_o,o_dims"
							+ (mGetExtrasTags ? ",tags" : ""));
					JSONObject response = new JSONObject(fetch(URL_BASE));
					if (isCancelled()) return null;
					if (response.getString("stat").equals("ok")) {
						JSONArray resultsJson = response.getJSONObject("photos").getJSONArray("photo");
						List<Result> results = new ArrayList<Result>();
						for (int i = 0; i < resultsJson.length(); i++) {
							FlickrResult result = new FlickrResult(resultsJson.getJSONObject(i));
							if (isValidResult(result)) {
								D.w("LINK: " + result.getContextUrl());
								results.add(result);
							}
						}
						// For example, page 3 at 50 per page reports offset 100.
						_triggerOnResults(onResults, results, (page - 1) * perPage);
						// The raw entry count is used, so only a short page from the service ends
						// the search, not filtering.
						_triggerOnNoMoreResults(onNoMoreResults, resultsJson.length() < perPage);
						errorMsg = null;
					} else {
						D.e("Flickr search error: " + response);
						// A non-ok reply gives the service's "message" as the error text.
						errorMsg = response.getString("message");
					}
				} catch (SSLHandshakeException she) {
					errorMsg = ERROR_MSG_SSL_HANDSHAKE;
					she.printStackTrace();
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				} finally {
					mFetching = false;
				}
				_triggerOnError(onError, errorMsg);
				return null;
			}
		});
	}
	
	public void setGetExtrasTags(boolean getExtrasTags) {
		this.mGetExtrasTags = getExtrasTags;
	}
	
	public static class FlickrResult extends Result {
		private static final long serialVersionUID = -8074367450686752630L;
		public String
			id, owner, title, secret, server, originalsecret, tags;
		public int farm, width, height;
		/**
		 * id, owner, title, secret, server and farm are required; a missing one throws
		 * JSONException. Width and height are -1 when no size key is present.
		 */
		public FlickrResult(JSONObject o) throws JSONException {
			this.id = o.getString("id");
			this.owner = o.getString("owner");
			this.title = o.getString("title");
			this.secret = o.getString("secret");
			this.server = o.getString("server");
			this.farm = o.getInt("farm");
			this.width = _getDimension(o, "width_");
			this.height = _getDimension(o, "height_");
			this.tags = o.optString("tags", null);
			String url = o.optString("url_o", null);
			if (url != null) {
				// Takes the 5 to 20 hex characters between "_" and "_o." at the end of the url_o
				// filename; for example, "..._abc12_o.jpg" gives "abc12".
				Matcher m = Pattern.compile("_([0-9a-f]{5,20})_o[.]\\w+$").matcher(url);
				if (m.find() && !Str.isEmpty(m.group(1))) this.originalsecret = m.group(1);
			}
		}
		protected int _getDimension(JSONObject o, String name) throws JSONException {
			// size suffixes from largest to smallest, the first one present wins
			char[] sizeSuffixes = new char[] {'o', 'k', 'h', 'l', 'c', 'z', 'n', 'm', 't'};
			for (char ss : sizeSuffixes)
				if (o.has(name + ss)) return o.getInt(name + ss);
			// -1 means no size of this dimension was returned.
			return -1;
		}

		@Override
		public String getTitle() {
			return title;
		}

		@Override
		public String getContextUrl() {
			return "https://www.flickr.com/photos/" + owner + "/" + id;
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
			// Uses the "o" suffix only when an original secret is known, otherwise "b".
			return getThumbUrl(!Str.isEmpty(originalsecret) ? "o" : "b");
		}

		/**
		 * With fillCrop, sizes up to 75 and then up to 150 on both sides get "s" and "q".
		 * Otherwise, the first bound that covers both sides picks the suffix; for example, 300x200
		 * gets "n" and 700x500 gets "c". Beyond 1024, "o" is used only if the original secret is
		 * known.
		 */
		@Override
		public String getThumbUrl(Size idealSize, boolean fillCrop) {
			return
				idealSize.width <= 75 && idealSize.height <= 75 && fillCrop ? getThumbUrl("s") :
				idealSize.width <= 150 && idealSize.height <= 150 && fillCrop ? getThumbUrl("q") :
				idealSize.width <= 100 && idealSize.height <= 100 ? getThumbUrl("t") :
				idealSize.width <= 240 && idealSize.height <= 240 ? getThumbUrl("m") :
				idealSize.width <= 320 && idealSize.height <= 320 ? getThumbUrl("n") :
				idealSize.width <= 500 && idealSize.height <= 500 ? getThumbUrl("") :
				idealSize.width <= 640 && idealSize.height <= 640 ? getThumbUrl("z") :
				idealSize.width <= 800 && idealSize.height <= 800 ? getThumbUrl("c") :
				idealSize.width <= 1024 && idealSize.height <= 1024 ? getThumbUrl("b") :
				!Str.isEmpty(originalsecret) ? getThumbUrl("o") :
				getThumbUrl("b");
		}
		public String getThumbUrl(String sizeSuffix) {
			return "http://farm" + farm + ".staticflickr.com/" + server + "/" + id + "_" +
				(!Str.isEmpty(originalsecret) && "o".equals(sizeSuffix) ? originalsecret : secret) +
				(Str.isEmpty(sizeSuffix) ? "" : "_" + sizeSuffix) +
				".jpg";
		}
	}
}
