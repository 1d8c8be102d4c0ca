package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.view.Menu;

/**
 * Builds a menu from {@link ButtonMenu} entries: each is added as a top-level entry of the menu,
 * and submenus add their children below it.
 */
public class MenuBuilder {
    public final Context context;
    public final Menu menu;
    public final MenuToolbar toolbar;

    /**
     * @param toolbar the toolbar that shows the menu, or null
     */
    public MenuBuilder(Context context, Menu menu, MenuToolbar toolbar) {
        this.context = context;
        this.menu = menu;
        this.toolbar = toolbar;
    }

    /** Adds bm with its before and after hooks; its id is the top menu item id. */
    public MenuBuilder add(ButtonMenu bm) {
        bm.onBeforeAddToSubMenu(context, toolbar, bm.id, menu);
        bm.addToSubMenu(context, this, menu, toolbar, bm.id, menu);
        bm.onAddedToSubMenu(context, toolbar, bm.id, menu);
        return this;
    }
}
