/*
 * Tests TabbedBaseActivity through a small concrete subclass. One test uses the UI end to end: the
 * drawer button adds tabs, the tab strip selects them, and the close menu item removes them. The
 * other calls addTab, selectTab and removeTab directly to pin down which tab is selected after a
 * removal. Selection is checked through getSelectedTab, the tab layout and the visibility of each
 * tab's content view.
 */
package com.solvelin.appsupport.activity.tabbed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TabbedBaseActivityTest {
	/**
	 * Returns the existing content view when there is one, so repeated calls give the same view
	 * instead of a new one.
	 */
	public static class Tab extends TabbedBaseActivityTab {
		public Tab(String name) { super(name); }

		@Override
		public View createContentView(ViewGroup parentView) {
			return contentView != null ? contentView : new TextView(parentView.getContext());
		}
	}

	/**
	 * The smallest concrete activity over the generic base; it has no preference screen.
	 */
	public static class TabsActivity extends TabbedBaseActivity<BaseApplication, BaseDrawerFragment<TabsActivity>, Tab, TabbedBaseActivityState<Tab>> {
		@Override
		public Class<?> getPreferenceClass() { return null; }
	}

	@Test
	public void drawerAddsTabsTabLayoutSelectsAndCloseItemCloses() {
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		// With no tabs the close action is absent from the menu.
		assertNull(activity.menu.findItem(R.id.actionClose));
		View newTab = activity.fragDrawer.getView().findViewById(R.id.actionNewTab);
		assertEquals(View.VISIBLE, newTab.getVisibility());
		// Two clicks add two tabs; the looper is idled so posted work finishes before the tabs are
		// read. The newest tab must be selected, with only its content visible.
		newTab.performClick();
		newTab.performClick();
		ShadowLooper.idleMainLooper();
		Tab first = activity.getTabs().get(0), second = activity.getTabs().get(1);
		assertEquals(2, activity.tabsLayout.getTabCount());
		assertEquals(second.getName(), activity.tabsLayout.getTabAt(1).getText());
		assertSame(second, activity.getSelectedTab());
		assertEquals(Arrays.asList(View.GONE, View.VISIBLE), visibilities(first, second));

		((ViewGroup) activity.tabsLayout.getChildAt(0)).getChildAt(0).performClick();
		assertSame(first, activity.getSelectedTab());
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE), visibilities(first, second));

		assertNotNull(activity.menu.findItem(R.id.actionClose));
		// Closing removes the selected tab and detaches its content view. The remaining tab
		// becomes selected and visible at position 0.
		activity.menu.performIdentifierAction(R.id.actionClose, 0);
		assertEquals(Arrays.asList(second), activity.getTabs());
		assertNull(first.contentView.getParent());
		assertSame(second, activity.getSelectedTab());
		assertEquals(View.VISIBLE, second.contentView.getVisibility());
		assertEquals(1, activity.tabsLayout.getTabCount());
		assertEquals(0, activity.tabsLayout.getSelectedTabPosition());

		// Closing the last tab leaves no selection, no tabs in the layout and no close item.
		activity.menu.performIdentifierAction(R.id.actionClose, 0);
		assertNull(activity.getSelectedTab());
		assertEquals(0, activity.tabsLayout.getTabCount());
		assertNull(activity.menu.findItem(R.id.actionClose));
	}

	@Test
	public void removeTabSelectsFollowingThenPreviousAndKeepsOthersSelection() {
		TabsActivity activity = Robolectric.buildActivity(TabsActivity.class).setup().get();
		Tab a = new Tab("a"), b = new Tab("b"), c = new Tab("c"), d = new Tab("d");
		for (Tab tab : new Tab[]{a, b, c, d})
			activity.addTab(tab);
		// Removing the selected b picks the following tab c. Removing the selected last tab d
		// picks the previous one, c again. Removing the unselected a keeps c selected.
		activity.selectTab(b);
		activity.removeTab(b);
		assertSame(c, activity.getSelectedTab());
		activity.selectTab(d);
		activity.removeTab(d);
		assertSame(c, activity.getSelectedTab());
		activity.removeTab(a);
		assertSame(c, activity.getSelectedTab());
	}

	/**
	 * Visibility of each tab's content view, in argument order.
	 */
	private static java.util.List<Integer> visibilities(Tab... tabs) {
		Integer[] result = new Integer[tabs.length];
		for (int i = 0; i < tabs.length; i++)
			result[i] = tabs[i].contentView.getVisibility();
		return Arrays.asList(result);
	}
}
