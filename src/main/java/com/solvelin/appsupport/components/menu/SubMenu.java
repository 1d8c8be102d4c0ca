/*
 * A ButtonMenu that holds an ordered list of child ButtonMenus and builds them into an Android
 * submenu. addToSubMenu creates the submenu inside the given menu and records its item as
 * menuItem. It then runs three calls on each child in list order: onBeforeAddToSubMenu,
 * addToSubMenu and onAddedToSubMenu, with the new submenu as the parent, so child SubMenus nest by
 * recursion. Visibility changes pass down to every child, and the icon is wrapped by
 * DH.getSubmenuDrawable.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.helper.DH;

import java.util.ArrayList;

public class SubMenu extends ButtonMenu {
    public ArrayList<ButtonMenu> subitems = new ArrayList<ButtonMenu>();

    public SubMenu(int labelRes, int iconRes) {
        super(labelRes, iconRes, null, null);
    }

    public SubMenu(String label, int iconRes) {
        super(label, iconRes, null, null);
    }

    public SubMenu add(final ButtonMenu mib) {
        subitems.add(mib);
        return this;
    }

    /**
     * index must be between 0 and size(); otherwise ArrayList throws IndexOutOfBoundsException.
     */
    public SubMenu add(final int index, final ButtonMenu mib) {
        subitems.add(index, mib);
        return this;
    }

    /** @see ButtonMenu#addToSubMenu */
    @Override
    public void addToSubMenu(final Context context, final MenuBuilder mb, final Menu menu,
            MenuToolbar toolbar,
            final int topMenuItemId,
                             final Menu smenu) {
        android.view.SubMenu sm = addSubMenuToSubMenu(context, smenu);
        menuItem = sm.getItem();

        if (subitems != null)
            for (int i = 0; i < subitems.size(); i++) {
                final ButtonMenu mib = subitems.get(i);
                mib.onBeforeAddToSubMenu(context, toolbar, topMenuItemId, sm);
                mib.addToSubMenu(context, mb, menu, toolbar, topMenuItemId, sm);
                mib.onAddedToSubMenu(context, toolbar, topMenuItemId, sm);
            }
    }

    public int size() { return subitems.size(); }
    public ButtonMenu get(int index) { return subitems.get(index); }
    public ButtonMenu remove(int index) { return subitems.remove(index); }
    /**
     * Matches with equals, removes the first match only, and returns false when the item is
     * absent.
     */
    public boolean remove(ButtonMenu mib) { return subitems.remove(mib); }
    public boolean isSeparator(int index) {
        // An index out of range, such as -1 or size(), returns false instead of throwing.
        return index >= 0 && index < subitems.size()
                ? subitems.get(index) instanceof SeparatorMenu : false;
    }

    public android.view.SubMenu addSubMenuToSubMenu(final Context context, final Menu smenu) {
        final android.view.SubMenu subMenu = buildMenuItem(smenu).getSubMenu();
        MenuItem mi = subMenu.getItem();
        // Asks the host to always show this submenu as an action in the app bar.
        MenuItemCompat.setShowAsAction(mi, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // An iconRes of 0 or less leaves the item without an icon.
        if (iconRes > 0)
            mi.setIcon(getMenuItemIcon(context, iconRes));
        return subMenu;
    }

    @Override
    protected MenuItem buildMenuItem(Menu smenu) {
        // A label string takes priority over labelRes. The item uses group 0, order 0 and id.
        return (label != null
                ? smenu.addSubMenu(0, id, 0, label)
                : smenu.addSubMenu(0, id, 0, labelRes)).getItem();
    }

    /** Change the visibility */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Each child gets the same visibility after this item, so hiding a submenu also hides its
        // children.
        for (ButtonMenu bm : subitems)
            bm.setVisible(visible);
    }

    protected Drawable getSuperMenuItemIcon(Context context, int iconRes) {
        // The tinted icon alone, without the submenu wrapping that getMenuItemIcon adds.
        return ButtonMenu.getMenuItemIcon(context, iconRes, tint, getTintAttr());
    }

    protected Drawable getMenuItemIcon(Context context, int iconRes) {
        // Returns null when iconRes is 0 or less.
        return iconRes > 0
                ? DH.getSubmenuDrawable(context,
                ButtonMenu.getMenuItemIcon(context, iconRes, tint, getTintAttr()), tint,
                getTintAttr())
                : null;
    }
}
