/*
 * Gallery adapter whose items carry the search result they show and take their title from it, with
 * all display logic inherited from ThumbGalleryAdapter.
 */
package com.zalvotec.ImageSearchActivity.widgets;

import android.content.Context;

import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;

import java.io.Serializable;
import java.util.List;

public class SearchGalleryAdapter extends ThumbGalleryAdapter<SearchGalleryAdapter.Item> {

	public SearchGalleryAdapter(Context context) {
		super(context);
	}

	public SearchGalleryAdapter(Context context, List<SearchGalleryAdapter.Item> objects) {
		super(context, objects);
	}

	public static class Item extends ThumbGalleryAdapter.Item implements Serializable {
		private static final long serialVersionUID = 1207672081567754360L;

		public AbstractPagedImageSearch.Result result;

		public Item() { super(); }

		public Item(AbstractPagedImageSearch.Result result) {
			this();
			this.result = result;
			title = result.getTitle();
		}

		/**
		 * The copy shares the same result object with the original.
		 */
		public Item(Item orig) {
			super(orig);
			this.result = orig.result;
		}

	}

}
