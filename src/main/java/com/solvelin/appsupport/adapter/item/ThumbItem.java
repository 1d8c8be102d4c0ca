package com.solvelin.appsupport.adapter.item;

import java.io.Serializable;

/**
 * A named list item with a thumbnail; the base of the tab model, so it is serialized with the
 * activity state.
 */
public class ThumbItem implements Serializable {
	private static final long serialVersionUID = 2417045212334873581L;

	/** May be null */
	public String name;
	public boolean selected;
	/** Drawable resource of the thumbnail, 0 for none */
	public int thumbResId;

	protected ThumbItem(String name, boolean selected, int thumbResId) {
		this.name = name;
		this.selected = selected;
		this.thumbResId = thumbResId;
	}
}
