package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

/**
 * A checkable menu entry whose icon shows its state (on/off icons); a click checks it before its
 * listener runs.
 */
public class CheckMenu extends ButtonMenu {
    public int iconOnRes, iconOffRes;
    public boolean checked;
    /** Context of the menu, kept to load the icon when the state changes. */
    protected Context context;

    /**
     * @param id the MenuItem id; null gives a generated unique id
     */
    public CheckMenu(String label, int iconOnRes, int iconOffRes, boolean checked, MenuItem.OnMenuItemClickListener onMenuItemClickListener, Integer id) {
        super(label, checked ? iconOnRes : iconOffRes, onMenuItemClickListener, id);
        this.iconOnRes = iconOnRes;
        this.iconOffRes = iconOffRes;
        this.checked = checked;
    }

    @Override
    public void addToSubMenu(Context context, MenuBuilder mb, Menu menu, MenuToolbar toolbar, int topMenuItemId, Menu smenu) {
        this.context = context;
        super.addToSubMenu(context, mb, menu, toolbar, topMenuItemId, smenu);
        menuItem.setCheckable(true).setChecked(checked);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setChecked(true);
                return onMenuItemClickListener != null && onMenuItemClickListener.onMenuItemClick(item);
            }
        });
    }

    /** Sets the state, and the item's checked state and icon once it is added. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        iconRes = checked ? iconOnRes : iconOffRes;
        if (menuItem != null) {
            menuItem.setChecked(checked);
            if (iconRes > 0)
                menuItem.setIcon(getMenuItemIcon(context, iconRes, tint, getTintAttr()));
        }
    }
}
