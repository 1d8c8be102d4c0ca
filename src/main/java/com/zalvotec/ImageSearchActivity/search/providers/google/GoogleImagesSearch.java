/*
 * Runs one page of the parent's image search on the calling thread and returns the valid results
 * as a list instead of using callbacks. It reuses the inherited parameters, URL and result
 * parsing, and lets fetch and parse failures propagate as exceptions.
 */
package com.zalvotec.ImageSearchActivity.search.providers.google;

import android.app.Activity;

import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleImagesSearch extends GoogleImagesPagedSearch {
	
	public GoogleImagesSearch(String q, String quotaUser) {
		super(q, quotaUser);
	}
	
	/**
	 * Uses the device id from PagedImageSearchHelper as quotaUser and returns the first page.
	 */
	public static ArrayList<GoogleImageResult> search(Activity a, String q, String imgtype) throws MalformedURLException, JSONException, IOException {
		GoogleImagesSearch gis = new GoogleImagesSearch(q, PagedImageSearchHelper._getDeviceUuid(a));
		gis.setImageType(imgtype);
		return gis.search();
	}
	
	
	/**
	 * null means no imgtype filter; it is applied only when search(int) runs.
	 */
	String imgtype = null;
	public void setImageType(String imgtype) {
		this.imgtype = imgtype;
	}
	
	public ArrayList<GoogleImageResult> search() throws MalformedURLException, JSONException, IOException {
		return search(0);
	}
	
	/**
	 * start is the number of results to skip; a responseStatus other than 200 gives an empty list,
	 * not an exception.
	 */
	public ArrayList<GoogleImageResult> search(int start) throws MalformedURLException, JSONException, IOException {
		ArrayList<GoogleImageResult> result = new ArrayList<GoogleImageResult>();
		
		// An imgtype sent before stays among the parameters even if this field is later set back
		// to null.
		if (imgtype != null)
			_setParam("imgtype", imgtype);
		
		_setParam(PARAM_OFFSET, start);
			
		_setParam("userip", InetAddress.getLocalHost().getHostAddress());
		
		_setParam(HEADER_PREFIX + "Referer", InetAddress.getLocalHost().getHostAddress());
		
		JSONObject data = new JSONObject(fetch(URL_BASE));
		if (data.getInt("responseStatus") == 200) {
			JSONArray listJson = data.getJSONObject("responseData").getJSONArray("results");
			for (int i = 0; i < listJson.length(); i++) {
				GoogleImageResult res = new GoogleImageResult(listJson.getJSONObject(i));
				if (isValidResult(res))
					result.add(res);
			}
		}
		
		return result;
	}
}
