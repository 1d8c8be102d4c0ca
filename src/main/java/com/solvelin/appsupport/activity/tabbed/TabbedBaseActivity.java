/*
 * Keeps an activity's tabs in its shared state object, which holds the tab list and the selected
 * tab. New tabs are built by reflection from the activity's third generic argument. Each tab's
 * content view is attached to one holder view. Selecting a tab shows only that tab's view, and on
 * the UI thread it syncs the TabLayout and adds or removes the close menu item. initTabLayout must
 * create tabsLayout and tabsAdapter before selection updates run. initContentLayout sets up the
 * holder and reattaches any tabs already in state.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.solvelin.appsupport.adapter.tab.ActionBarTabsAdapter;
import com.solvelin.appsupport.adapter.tab.TabsAdapter;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.BAH;
import com.solvelin.appsupport.runnables.Action1;
import com.javax.genericclasses.GenericClasses;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public abstract class TabbedBaseActivity<
		APP extends BaseApplication,
		DF extends BaseDrawerFragment<?>,
		T extends TabbedBaseActivityTab,
		AS extends TabbedBaseActivityState<T>>
		extends BaseActivity<APP, DF, AS> {
	/**
	 * Joined with nextTabAnonymousNameId to make names such as "Untitled 1", then "Untitled 2";
	 * the counter is static, so it is shared by every instance.
	 */
	public static final String TAB_ANONYMOUS_NAME_PREFIX = "Untitled ";

	/**
	 * Counter used to build names for tabs created without a name.
	 */
	public static int nextTabAnonymousNameId = 1;

	// UI holders
	public TabLayout tabsLayout;
	/**
	 * Built over state.tabs itself, so list changes appear once notifyDataSetChanged runs.
	 */
	public TabsAdapter<T> tabsAdapter;
	/**
	 * Assigned in initContentLayout; addTab attaches tab views to it, so it must be set first.
	 */
	protected ViewGroup tabsContentsHolder;

	/*******************
	 * Tabs
	 ******************/

	@Override
	public void onDrawerItemSelected(int id) {
		// A missing-resource exception here is swallowed, so the selection still reaches super
		// below.
		try {
			if (id == R.id.actionNewTab) {
				addTab(createTab(null));
			}
		} catch (Resources.NotFoundException ignore) { // no new tab button
			;
		}
		super.onDrawerItemSelected(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// super runs first so the menu exists before updateTabMenu adds or removes the close item.
		boolean res = super.onCreateOptionsMenu(menu);
		updateTabMenu();
		return res;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// RETURNS

	@NonNull
	public ArrayList<T> getTabs() { return state.tabs; }

	@Nullable
	public T getSelectedTab() { return state.selectedTab; }

	// ADD / CLOSE

	public T createTab(@Nullable String name) {
		// Index 2 of the resolved arguments is T (after APP and DF), so T needs a public
		// constructor taking a String. Reflection failures are rethrown unchecked. The tab is only
		// built, not added; callers pass it to addTab.
		try {
			if (name == null)
				name = TAB_ANONYMOUS_NAME_PREFIX + nextTabAnonymousNameId++;
			// the tab class is resolved from the generic arguments of the concrete activity
			@SuppressWarnings("unchecked")
			Class<T> tabClass = (Class<T>) GenericClasses.resolveRawArguments(TabbedBaseActivity.class, this)[2];
			D.e("## tabClass=" + tabClass);
			return tabClass.getConstructor(String.class).newInstance(name);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The tab is listed, then its view is attached, then it is selected, which hides every other
	 * tab's view.
	 */
	@UiThread
	public void addTab(@NonNull T tab) {
		// create tab
		synchronized(state.tabs) {
			state.tabs.add(tab);
		}
		tab.addContentView(tabsContentsHolder);
		// select tab
		selectTab(tab);
	}

	@UiThread
	public void removeTab(@NonNull T tab) {
		// Throws if the tab is absent. If the removed tab was selected, the tab now at its old
		// index is selected, or the previous one if it was last. Example: removing C (index 2)
		// from [A,B,C] leaves 2 tabs; 2 < 2 fails, so index 1, B, is selected. The view is
		// detached only after the lock is released.
		synchronized(state.tabs) {
			// remove the tab
			int i = state.tabs.indexOf(tab);
			if (i < 0) {
				A.sendDebugEvent("TabbedBaseActivity.removeTab()", "tab=" + tab + ", tabs.size=" + state.tabs.size());
				throw new RuntimeException("Tab not found in tabs list: " + tab);
			}
			state.tabs.remove(tab);

			// select another tab
			if (tab == state.selectedTab) {
				int c = state.tabs.size();
				if (c == 0)
					selectTab(null);
				else
					selectTab(state.tabs.get(i < c ? i : i - 1));
			}
		}
		// destroy the tab to prevent memory leaks
		tab.destroy();
	}

	/**
	 * Passing null hides every tab's view.
	 */
	public void selectTab(@Nullable T tab) {
		state.selectedTab = tab;
		_updateTabsVisibility();
		_updateActionBarUsync();
	}

	protected void _updateTabsVisibility() {
		for (T tab : state.tabs)
			tab.setVisible(tab == state.selectedTab);
	}

	/**
	 * The adapter is refreshed first so the TabLayout has its tabs before the one at the selected
	 * index is picked. indexOf gives -1 when nothing is selected, and then no tab is picked.
	 */
	protected void _updateActionBarUsync() {
		AH.runOnUiThread(this, new Runnable() {
			@Override
			public void run() {
				tabsAdapter.notifyDataSetChanged();
				int i = state.tabs.indexOf(state.selectedTab);
				if (i != -1) {
					TabLayout.Tab tab = tabsLayout.getTabAt(i);
					if (tab != null)
						tab.select();
				}
				updateTabMenu();
			}
		});
	}

	// MENU
	protected void updateTabMenu() {
		// menu stays null until the options menu has been created; onCreateOptionsMenu calls this
		// again then.
		if (menu == null)
			return;
		// The close item is inflated only while at least one tab exists and removed once none
		// remain, so it never stays with an empty list; its click closes the selected tab.
		if (menu.findItem(R.id.actionClose) == null) { // item not present
			if (state.tabs.size() > 0) {
				getMenuInflater().inflate(R.menu.menu_document, menu);
				MenuItem miClose = menu.findItem(R.id.actionClose);
				miClose.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// close tab
						removeTab(state.selectedTab);
						return false;
					}
				});
			}
		} else { // item is present
			if (state.tabs.size() == 0)
				menu.removeItem(R.id.actionClose);
		}
	}

	/*******************
	 * Layout
	 ******************/

	@Override
	protected void initTabLayout() {
		super.initTabLayout();

		tabsLayout = BAH.insertTabLayout(this);
		// tabs actionbar
		tabsAdapter = createTabAdapter();
	}

	@Override
	protected void initContentLayout() {
		super.initContentLayout();

		// get tabbed fragment base layout into the rootLayout
		ViewGroup tabsContentViews = (ViewGroup)getLayoutInflater().inflate(R.layout.fragment_basic_tab, null);
		while (tabsContentViews.getChildCount() > 0) {
			View childView = tabsContentViews.getChildAt(0);
			tabsContentViews.removeView(childView);
			rootLayout.addView(childView);
		}
		tabsContentsHolder = (ViewGroup) findViewById(R.id.tabsHolder);

		// restore tabs
		if (state.tabs.size() > 0) {
			for (T tab : state.tabs)
				tab.addContentView(tabsContentsHolder);
			selectTab(state.selectedTab);
		}
	}

	protected TabsAdapter<T> createTabAdapter() {
		// A click on a tab position selects the tab at that index of state.tabs.
		return new ActionBarTabsAdapter<>(state.tabs, true, this, menuToolbar, new Action1<Integer>() {
			@Override
			public void call(Integer position) { selectTab(state.tabs.get(position)); }
		}, null);
	}
}
