package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.Menu;
import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.DH;

/**
 * A declarative menu entry (label or label resource, icon, tint, click listener, visibility) that
 * adds itself as a MenuItem to a Menu or SubMenu.
 */
public class ButtonMenu {
    public String label;
    public int labelRes;
    /** Icon resource; 0 or less means no icon. */
    public int iconRes;
    /** Whether the icon is tinted with the theme colour of {@link #getTintAttr()}. */
    public boolean tint = true;
    public MenuItem.OnMenuItemClickListener onMenuItemClickListener;
    public boolean visible = true;
    /** Id of the MenuItem. */
    public int id;
    /** The MenuItem once added. */
    public MenuItem menuItem;
    /** The menu the item was added to. */
    public Menu parent;

    /**
     * @param id the MenuItem id; null gives a generated unique id
     */
    public ButtonMenu(int labelRes, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, Integer id) {
        this(null, labelRes, iconRes, onMenuItemClickListener, id);
    }

    /**
     * @param id the MenuItem id; null gives a generated unique id
     */
    public ButtonMenu(String label, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, Integer id) {
        this(label, 0, iconRes, onMenuItemClickListener, id);
    }

    private ButtonMenu(String label, int labelRes, int iconRes, MenuItem.OnMenuItemClickListener onMenuItemClickListener, Integer id) {
        this.label = label;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.id = id != null ? id : ViewCompat.generateViewId();
    }

    /** Hook run before {@link #addToSubMenu}. */
    public void onBeforeAddToSubMenu(Context context, MenuToolbar toolbar, int topMenuItemId, Menu parent) {
    }

    /**
     * Adds the item to smenu, with its icon and click listener.
     *
     * @param menu the top menu
     * @param topMenuItemId id of the top-level entry this one is nested under
     */
    public void addToSubMenu(Context context, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        parent = smenu;
        menuItem = buildMenuItem(smenu);
        if (iconRes > 0)
            menuItem.setIcon(getMenuItemIcon(context, iconRes, tint, getTintAttr()));
        menuItem.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    /** Hook run after {@link #addToSubMenu}. */
    public void onAddedToSubMenu(Context context, MenuToolbar toolbar, int topMenuItemId, Menu parent) {
    }

    /** Adds the item (group 0, order 0, id) with its label and visibility. */
    protected MenuItem buildMenuItem(Menu smenu) {
        return (label != null
                ? smenu.add(0, id, 0, label)
                : smenu.add(0, id, 0, labelRes)).setVisible(visible);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (menuItem != null)
            menuItem.setVisible(visible);
    }

    /**
     * Entries inside a submenu's dropdown take the dropdown tint; others (top-level entries and
     * submenus, whose items show on the bar) take the action tint.
     */
    public int getTintAttr() {
        return parent instanceof android.view.SubMenu ? R.attr.drawableTintMenuDropdown : R.attr.drawableTintMenuAction;
    }

    /**
     * Loads the icon, tinted with the theme colour of tintAttr when tint is true (on its own copy, so
     * other uses of the same resource keep their tint).
     */
    public static Drawable getMenuItemIcon(Context context, int iconRes, boolean tint, int tintAttr) {
        Drawable icon = ContextCompat.getDrawable(context, iconRes);
        return tint ? DH.tintDrawable(icon.mutate(), AH.getColorFromThemeAttr(context, tintAttr)) : icon;
    }
}
