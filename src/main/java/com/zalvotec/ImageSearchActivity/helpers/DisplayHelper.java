/*
 * Reads the size in pixels of the window manager's default display; from API 17 on it is the real
 * size, with the system bars included.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.solvelin.appsupport.graphics.Size;

/**
 * Display measures.
 */
public class DisplayHelper {
	/** @return the full physical display size in px, system bars included */
	public static Size getRawDisplaySize(Context context) {
		Point size = new Point();
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Before API 17 there is no getRealSize, and getSize leaves out the area of the system
		// bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			display.getRealSize(size);
		else
			display.getSize(size);
		return new Size(size.x, size.y);
	}
}
