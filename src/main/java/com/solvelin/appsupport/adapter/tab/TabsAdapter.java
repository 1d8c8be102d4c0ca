package com.solvelin.appsupport.adapter.tab;

import java.util.List;

/**
 * Keeps a tab bar in step with a list of tabs.
 */
public abstract class TabsAdapter<T> {
	protected final List<T> tabs;

	public TabsAdapter(List<T> tabs) {
		this.tabs = tabs;
	}

	/** Refreshes the tab bar after the tab list or the selection changed. */
	public abstract void notifyDataSetChanged();
}
