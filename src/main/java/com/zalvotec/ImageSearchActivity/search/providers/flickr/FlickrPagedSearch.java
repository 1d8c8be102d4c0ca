/*
 * Keyword photo search on Flickr sorted by "interestingness-desc". Paging, defaults and result
 * parsing all come from AbstractFlickrPagedSearch.
 */
package com.zalvotec.ImageSearchActivity.search.providers.flickr;

import java.util.Map;

public class FlickrPagedSearch extends AbstractFlickrPagedSearch {
	public static final String NAME = "flickr";

	public FlickrPagedSearch(String text, String apiKey) {
		_setParam("api_key", apiKey);
		_setParam("method", "flickr.photos.search");
		_setParam("text", text);
		_setParam("sort", "interestingness-desc");
		_setParamDefaults();
	}
	
	/**
	 * The given parameters must supply "method", "api_key" and any search terms themselves; only
	 * the shared defaults are added.
	 */
	public FlickrPagedSearch(Map<String, String> params) {
		_setParams(params);
		_setParamDefaults();
	}

	@Override
	public String getName() {
		return NAME;
	}
}
