package com.solvelin.appsupport.adapter.tab;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseActivityTab;
import com.solvelin.appsupport.runnables.Action1;

import java.util.List;

/**
 * Shows the tabs of a {@link TabbedBaseActivity} in its TabLayout (the one it inserted under its
 * toolbar, {@link TabbedBaseActivity#tabsLayout}): one tab per entry, titled with its usable name,
 * with the activity's selected tab selected. A tab the user selects is reported by its position.
 */
public class ActionBarTabsAdapter<T extends TabbedBaseActivityTab> extends TabsAdapter<T> implements TabLayout.OnTabSelectedListener {
	protected final TabbedBaseActivity<?, ?, T, ?> activity;
	protected final TabLayout tabLayout;
	protected final Action1<Integer> onTabSelected;
	/** Set while notifyDataSetChanged selects tabs, which is not the user's selection. */
	protected boolean updating;

	/**
	 * @param scrollable whether the tab bar scrolls, so that any number of tabs keep their full
	 *                   titles; otherwise the tabs share its width
	 * @param toolbar the toolbar that the TabLayout sits under; not used here
	 * @param onTabSelected gets the position of a tab the user selects
	 * @param tabLayout the TabLayout to fill; null takes the activity's {@code tabsLayout}
	 */
	public ActionBarTabsAdapter(List<T> tabs, boolean scrollable, TabbedBaseActivity<?, ?, T, ?> activity, Toolbar toolbar,
			Action1<Integer> onTabSelected, TabLayout tabLayout) {
		super(tabs);
		this.activity = activity;
		this.onTabSelected = onTabSelected;
		this.tabLayout = tabLayout != null ? tabLayout : activity.tabsLayout;
		this.tabLayout.setTabMode(scrollable ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
		this.tabLayout.addOnTabSelectedListener(this);
	}

	@Override
	public void notifyDataSetChanged() {
		updating = true;
		while (tabLayout.getTabCount() > tabs.size())
			tabLayout.removeTabAt(tabLayout.getTabCount() - 1);
		for (int i = 0; i < tabs.size(); i++) {
			TabLayout.Tab tab = tabLayout.getTabAt(i);
			if (tab == null)
				tabLayout.addTab(tab = tabLayout.newTab(), false);
			tab.setText(tabs.get(i).getUsableName());
		}
		int selected = tabs.indexOf(activity.getSelectedTab());
		if (selected != -1)
			tabLayout.getTabAt(selected).select();
		updating = false;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		if (!updating)
			onTabSelected.call(tab.getPosition());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}
}
