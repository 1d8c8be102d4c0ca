/*
 * Builds toolbar menus through MenuBuilder and checks how spinner-style submenus behave. Picking
 * an item moves the check mark, updates the submenu's icon and reports index and value to the
 * listener. A second test checks that submenu visibility reaches its children and that a separator
 * is a disabled item. Icons are identified by the resource id the shadow drawable was created
 * from.
 */
package com.solvelin.appsupport.components.menu;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calnotro.launcher.apps.MainActivity;
import com.solvelin.appsupport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpinnerMenuTest {
	@Test
	public void spinnerMenuChecksClickedItemUpdatesIconAndTellsListener() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final List<String> selected = new ArrayList<>();
		// Value 2 marks Medium as the initial choice. Large gets two icons, and the test expects
		// the second while Large is unchecked and the first once it is checked.
		AbstractSpinnerMenu<Integer> sizes = new AbstractSpinnerMenu<>("Size", 2)
				.add("Small", 1, R.drawable.ic_search_black_24dp)
				.add("Medium", 2, R.drawable.ic_share_black_24dp)
				.add("Large", 3, R.drawable.ic_delete_black_24dp, R.drawable.ic_close_black_24dp);
		sizes.setOnItemSelectedListener(new AbstractSpinnerMenu.OnItemSelectedListener<Integer>() {
			@Override
			public void onItemSelected(int index, Integer value) { selected.add(index + "=" + value); }
		});
		// A SpinnerMenu with its own fixed icon and "Name" preselected.
		SpinnerMenu sort = new SpinnerMenu("Sort", R.drawable.ic_menu_black_24dp, "Name").add("Name", 0).add("Date", 0);
		new MenuBuilder(activity, activity.menu, (MenuToolbar) activity.menuToolbar).add(sizes).add(sort);
		// Idling lets the toolbar lay out its action views, so the submenu's action view can be
		// found.
		ShadowLooper.idleMainLooper();

		android.view.SubMenu sm = activity.menu.findItem(sizes.id).getSubMenu();
		assertNotNull(actionView(activity.menuToolbar, sm.getItem()));
		assertEquals(Arrays.asList("Small", "Medium", "Large"), Arrays.asList(title(sm, 0), title(sm, 1), title(sm, 2)));
		assertEquals(Arrays.asList(false, true, false), checked(sm));
		// The submenu icon is a LayerDrawable whose first layer is the checked item's icon
		// (Medium).
		assertEquals(R.drawable.ic_share_black_24dp, resId(((LayerDrawable) sm.getItem().getIcon()).getDrawable(0)));
		assertEquals(R.drawable.ic_close_black_24dp, resId(sm.getItem(2).getIcon()));

		// Choosing Large checks only Large and swaps in its first icon. That icon object becomes
		// the submenu icon, and the listener receives index 2 and value 3.
		activity.menu.performIdentifierAction(sm.getItem(2).getItemId(), 0);
		assertEquals(Arrays.asList(false, false, true), checked(sm));
		assertEquals(R.drawable.ic_delete_black_24dp, resId(sm.getItem(2).getIcon()));
		assertSame(sm.getItem(2).getIcon(), sm.getItem().getIcon());
		assertEquals(Arrays.asList("2=3"), selected);

		// Unlike AbstractSpinnerMenu, this one keeps its own icon after a choice. The listener
		// gets the index and item text, stored second in the shared list after "2=3".
		android.view.SubMenu sortMenu = activity.menu.findItem(sort.id).getSubMenu();
		Drawable sortIcon = sortMenu.getItem().getIcon();
		sort.setOnItemSelectedListener(new SpinnerMenu.OnItemSelectedListener() {
			@Override
			public void onItemSelected(int index, String item) { selected.add(index + "=" + item); }
		});
		activity.menu.performIdentifierAction(sortMenu.getItem(1).getItemId(), 0);
		assertSame(sortIcon, sortMenu.getItem().getIcon());
		assertEquals(Arrays.asList(false, true), checked(sortMenu));
		assertEquals("1=Date", selected.get(1));
	}

	@Test
	public void subMenuVisibilityReachesItsItems() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// hidden is made invisible before the submenu is added, so the built item must start
		// hidden.
		ButtonMenu shown = new ButtonMenu("Shown", 0, null, null), hidden = new ButtonMenu("Hidden", 0, null, null);
		hidden.setVisible(false);
		SubMenu more = new SubMenu("More", R.drawable.ic_menu_black_24dp).add(shown).add(new SeparatorMenu()).add(hidden);
		new MenuBuilder(activity, activity.menu, (MenuToolbar) activity.menuToolbar).add(more);
		android.view.SubMenu sm = activity.menu.findItem(more.id).getSubMenu();
		// The separator counts as an item, sits at index 1 and is disabled.
		assertEquals(3, sm.size());
		assertTrue(sm.findItem(shown.id).isVisible());
		assertFalse(sm.getItem(1).isEnabled());
		assertFalse(sm.findItem(hidden.id).isVisible());

		// Hiding the submenu hides its own item and its children. Showing it again is expected to
		// make every child visible, including the one hidden at the start.
		more.setVisible(false);
		assertFalse(sm.getItem().isVisible());
		assertFalse(sm.findItem(shown.id).isVisible());
		more.setVisible(true);
		assertTrue(sm.getItem().isVisible());
		assertTrue(sm.findItem(hidden.id).isVisible());
	}

	private static String title(Menu menu, int i) { return menu.getItem(i).getTitle().toString(); }

	private static List<Boolean> checked(Menu menu) {
		List<Boolean> result = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			result.add(menu.getItem(i).isChecked());
		return result;
	}

	/**
	 * The resource id the shadow drawable was created from, used to tell icons apart.
	 */
	private static int resId(Drawable drawable) { return shadowOf(drawable).getCreatedFromResId(); }

	/**
	 * Depth-first search for the toolbar view showing the given menu item, or null when none shows
	 * it.
	 */
	private static ActionMenuItemView actionView(View view, MenuItem item) {
		if (view instanceof ActionMenuItemView && ((ActionMenuItemView) view).getItemData() == item)
			return (ActionMenuItemView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuItemView found = actionView(((ViewGroup) view).getChildAt(i), item);
				if (found != null)
					return found;
			}
		return null;
	}
}
