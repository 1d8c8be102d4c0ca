package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;

/**
 * Maps the widget names of XML layouts to the view classes that an inflater creates for them.
 */
public class WidgetMapper {
	/**
	 * Makes every inflation through the activity's inflater map the platform widgets to their
	 * AppCompat versions (TextView to AppCompatTextView, ImageView to AppCompatImageView, ...),
	 * which is what AppCompat's view factory does; the app's own widgets are named in the layouts
	 * by their full class names, which the inflater resolves by itself. An inflater takes one
	 * factory only, so AppCompat's is installed unless the inflater already has one (as it has
	 * after AppCompatActivity.onCreate).
	 */
	public static void mapViewsGlobally(LayoutInflater inflater) {
		Context context = inflater.getContext();
		if (context instanceof AppCompatActivity)
			((AppCompatActivity) context).getDelegate().installViewFactory();
	}
}
