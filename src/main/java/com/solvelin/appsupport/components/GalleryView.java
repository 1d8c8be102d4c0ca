/*
 * A GridView that passes each size change, new and old width and height, to one optional listener.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A thumbnail grid that reports its size changes to a listener.
 */
public class GalleryView extends GridView {
	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	/**
	 * Null until set; a new one replaces the old.
	 */
	protected OnSizeChangedListener onSizeChangedListener;

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
		this.onSizeChangedListener = onSizeChangedListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs after super, so the grid has taken the new size first.
		if (onSizeChangedListener != null)
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}
}
