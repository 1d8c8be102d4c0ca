package com.solvelin.appsupport.components.menu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;

import com.solvelin.appsupport.R;

/**
 * The activity's toolbar, in light or dark style. The activity does not make it its action bar, so
 * the clicks on the items of the toolbar's own menu are passed to the activity's
 * onOptionsItemSelected here.
 */
public class MenuToolbar extends Toolbar {
	public MenuToolbar(Context context) {
		this(context, null);
	}

	public MenuToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnMenuItemClickListener(new OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return getActivity().onOptionsItemSelected(item);
			}
		});
	}

	/** The activity that the toolbar's context is or wraps */
	protected Activity getActivity() {
		Context context = getContext();
		while (!(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		return (Activity) context;
	}

	/**
	 * A dark toolbar gets a light title and a dark overflow popup; a light one a dark title and a
	 * light popup.
	 */
	public void setIsDarkToolbar(boolean isDarkToolbar) {
		setPopupTheme(isDarkToolbar ? R.style.ThemeOverlay_AppCompat_Dark : R.style.ThemeOverlay_AppCompat_Light);
		setTitleTextColor(ContextCompat.getColor(getContext(), isDarkToolbar ? R.color.primary_text_default_material_dark : R.color.primary_text_default_material_light));
	}
}
