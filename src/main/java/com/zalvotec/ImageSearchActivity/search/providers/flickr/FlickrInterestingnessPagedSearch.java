/*
 * Reads Flickr's interestingness list page by page for one day, then steps back one UTC day when a
 * page comes back short and restarts at page 1. The first read sends no date; the first short page
 * sets mDate to the current UTC time minus one day. mSentResultsCount carries the results of
 * finished days, so the offsets passed to onResults keep rising across day changes. A "no
 * interesting photos" reply for a date older than two days ends the search, while a more recent
 * date yields an empty batch and moves on to the day before.
 */
package com.zalvotec.ImageSearchActivity.search.providers.flickr;

import android.os.AsyncTask;

import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrInterestingnessPagedSearch extends AbstractFlickrPagedSearch {
	public static final String NAME = "flickrinterestingness";
	public static final String PARAM_DATE = "date";
	public static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * null until the first day change; while null, no "date" parameter is sent.
	 */
	protected Calendar mDate = null;
	/**
	 * Results counted from days already finished, added to each reported offset.
	 */
	protected int mSentResultsCount = 0;
	
	public FlickrInterestingnessPagedSearch(String apiKey) {
		_setParam("api_key", apiKey);
		_setParam("method", "flickr.interestingness.getList");
		_setParamDefaults();
	}

	public FlickrInterestingnessPagedSearch(Map<String, String> params) {
		_setParams(params);
		_setParamDefaults();
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	@Override
	public void readNextPage(Runnable1<List<Result>> onResults, final Runnable onNoMoreResults, final Runnable1<String> onError) {
		final int perPage = getIntParam(PARAM_PERPAGE, DEFAULT_PERPAGE);
		final int page = getIntParamInc(PARAM_PAGE, DEFAULT_PAGE, DEFAULT_PAGE); // increases by default by 1
		this.mActiveTask = this.executeTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String errorMsg = "There was an error accessing the Flickr service";
				try {
					if (mDate != null) {
						// The formatter takes mDate's time zone, so the day written matches the
						// UTC calendar day.
						DATE_FORMATTER.setTimeZone(mDate.getTimeZone());
						_setParam(PARAM_DATE, DATE_FORMATTER.format(mDate.getTime()));
					}
					_setParam(PARAM_PAGE, page);
					_setParam("format", "json");
					_setParam("nojsoncallback", "1");
					_setParam("extras", "url_t,url_m,url_n,url_z,url_c,url_l,url_o,o_dims"
							+ (mGetExtrasTags ? ",tags" : ""));
					JSONObject response = new JSONObject(fetch(URL_BASE));
					if (isCancelled()) return null;
					List<Result> results = new ArrayList<Result>();
					if (response.getString("stat").equals("ok")) {
						JSONArray resultsJson = response.getJSONObject("photos").getJSONArray("photo");
						for (int i = 0; i < resultsJson.length(); i++) {
							FlickrResult result = new FlickrResult(resultsJson.getJSONObject(i));
							if (isValidResult(result)) results.add(result);
						}
						// The offset adds the counts of the earlier dates, so numbering keeps rising
						// across day changes.
						_triggerOnResults(onResults, results, mSentResultsCount + (page - 1) * perPage);
						// either cycle over current date or go back one day
						if (resultsJson.length() < perPage) {
							// Finished pages count in full and the last page counts its accepted
							// results; for example, ending on page 2 at 50 per page with 28
							// accepted results adds 78.
							mSentResultsCount += (page - 1) * perPage + results.size();
							// TODO set global 'skip' for 'dateStr' so that if app restarts, it knows what we skipped for this instance
							_setParam(PARAM_PAGE, DEFAULT_PAGE - 1); // the next read adds one: page 1
							// The first day change starts from the current UTC time, so the first
							// dated request asks for yesterday.
							if (mDate == null) mDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							mDate.add(Calendar.DATE, -1);
						}
						errorMsg = null;
					} else if (response.getString("message").equals("No interesting photos are available for that date")) {
						Calendar recentThreshold = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						recentThreshold.add(Calendar.DATE, -2);
						// Dates before two days ago end the search. A more recent date gets an
						// empty batch at the current count, and the previous day is tried next.
						if (mDate.before(recentThreshold)) {
							_triggerOnNoMoreResults(onNoMoreResults, true);
						} else {
							_triggerOnResults(onResults, results, mSentResultsCount);
							_setParam(PARAM_PAGE, DEFAULT_PAGE - 1);
							mDate.add(Calendar.DATE, -1);
						}
						errorMsg = null;
					} else {
						D.e("Flickr search error: " + response);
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
				// Every handled path has set errorMsg to null before this point.
				_triggerOnError(onError, errorMsg);
				return null;
			}
		});
	}
}
