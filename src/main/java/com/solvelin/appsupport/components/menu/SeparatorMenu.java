package com.solvelin.appsupport.components.menu;

import android.view.Menu;
import android.view.MenuItem;

/**
 * A separator between the entries of a submenu: a blank, disabled item.
 */
public class SeparatorMenu extends ButtonMenu {
    public SeparatorMenu() {
        super("", 0, null, null);
    }

    @Override
    protected MenuItem buildMenuItem(Menu smenu) {
        return super.buildMenuItem(smenu).setEnabled(false);
    }
}
