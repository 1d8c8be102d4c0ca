package com.calnotro.launcher.apps;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The content of a launcher folder: its item views (app icons), placed by their position.
 */
public class Folder extends FrameLayout
{
	public Folder(Context context)
	{
		super(context);
	}

	/**
	 * The item views in rows top to bottom, each row left to right; views at the same place keep
	 * their child order.
	 *
	 * @param includeHidden whether items that are not VISIBLE (such as one being dragged out) are
	 *                      included
	 */
	public ArrayList<View> getItemsInReadingOrder(boolean includeHidden)
	{
		ArrayList<View> items = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++)
			if (includeHidden || getChildAt(i).getVisibility() == VISIBLE)
				items.add(getChildAt(i));
		Collections.sort(items, new Comparator<View>()
		{
			@Override
			public int compare(View a, View b)
			{
				return a.getTop() != b.getTop() ? Integer.compare(a.getTop(), b.getTop()) : Integer.compare(a.getLeft(), b.getLeft());
			}
		});
		return items;
	}
}
