package com.solvelin.appsupport.helper;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.solvelin.appsupport.activity.BaseActivity;

/**
 * Action-bar helper.
 */
public class BAH {

	/**
	 * Creates a scrollable TabLayout and inserts it into the toolbar's parent right after the
	 * activity's toolbar. Call after the toolbar was set up (BaseActivity.initToolbar).
	 */
	public static TabLayout insertTabLayout(BaseActivity<?, ?, ?> activity) {
		Toolbar toolbar = activity.menuToolbar;
		ViewGroup parent = (ViewGroup) toolbar.getParent();
		TabLayout tabLayout = new TabLayout(activity);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		parent.addView(tabLayout, parent.indexOfChild(toolbar) + 1,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return tabLayout;
	}
}
