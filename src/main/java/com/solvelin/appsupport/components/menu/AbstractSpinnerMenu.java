/*
 * A submenu that acts as a single-choice picker: each add call appends a value to values and a
 * matching CheckMenu to radios, so index i refers to the same entry in both lists. An entry starts
 * checked when its value equals the selectedValue given to the constructor. Clicking an entry
 * unchecks every other entry, may copy its icon onto the parent submenu item, and passes the
 * entry's index and value to the listener.
 */
package com.solvelin.appsupport.components.menu;

import android.view.MenuItem;

import java.util.ArrayList;

/**
 * Like a Spinner, but using Menu.
 */
public class AbstractSpinnerMenu<T> extends SubMenu {
    /**
     * Kept the same length and order as values; the click handler looks up a value by its position
     * in this list.
     */
    public ArrayList<CheckMenu> radios = new ArrayList<CheckMenu>();
    OnItemSelectedListener<T> onItemSelectedListener;
    /**
     * True when the constructor received iconRes 0; the submenu then takes its icon from the
     * checked entry.
     */
    boolean useIconFromSelectedItem = false;
    ArrayList<T> values = new ArrayList<T>();
    T selectedValue;

    /**
     * Create a new SpinnerMenu; uses the selected item's icon when iconRes is 0.
     */
    public AbstractSpinnerMenu(String label, int iconRes, T selectedValue) {
        super(label, iconRes);
        this.selectedValue = selectedValue;
        useIconFromSelectedItem = iconRes == 0;
    }

    /**
     * Create a new SpinnerMenu using the selected item's icon.
     */
    public AbstractSpinnerMenu(String label, T selectedValue) {
        this(label, 0, selectedValue);
    }

    /**
     * Plain ButtonMenu adds are refused because they would add an entry with no value in values.
     */
    @Override
    @Deprecated
    public SubMenu add(final ButtonMenu mib) { throw new Error("Not supported. Use other parameters."); }

    @Override
    @Deprecated
    public SubMenu add(final int index, final ButtonMenu mib) { throw new Error("Not supported. Use other parameters."); }

    public AbstractSpinnerMenu<T> add(String label, final T value, int iconRes) {
        return add(label, value, iconRes, iconRes);
    }

    public AbstractSpinnerMenu<T> add(String label, final T value, int iconOnRes, int iconOffRes) {
        values.add(value);
        // value must not be null, since equals is called on it.
        boolean selected = value.equals(selectedValue);
        // For example, with iconRes 0 and an entry whose value equals selectedValue and whose
        // iconOnRes is R1, the submenu icon becomes R1.
        if (useIconFromSelectedItem && selected) iconRes = iconOnRes;
        final CheckMenu bm = new CheckMenu(label, iconOnRes, iconOffRes, selected, null, null);
        bm.onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Valid as an index into values because radios and values are appended together in
                // add.
                int index = radios.indexOf(bm);
                for (CheckMenu radio : radios)
                    if (radio.menuItem != item)
                        radio.setChecked(false);
                if (useIconFromSelectedItem)
                    if (bm.parent instanceof android.view.SubMenu)
                        ((android.view.SubMenu)bm.parent).getItem().setIcon(item.getIcon());
                if (onItemSelectedListener != null)
                    onItemSelectedListener.onItemSelected(index, values.get(index));
                // Returning false leaves the click unconsumed, so other handlers can still run.
                return false;
            }
        };
        radios.add(bm);
        super.add(bm);
        return this;
    }

    public AbstractSpinnerMenu setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
        return this;
    }

    public void setSelectedIndex(int pos) {
        for (int i = 0; i < radios.size(); i++) {
            CheckMenu bm = radios.get(i);
            // Only pos ends up checked. A pos outside the list unchecks every entry, and the
            // listener is not called.
            bm.setChecked(i == pos);
        }
    }

    /**
     * Unlike setSelectedIndex, this leaves the other entries checked.
     */
    public void selectRadioButton(int pos) { radios.get(pos).setChecked(true); }

    public void resetRadioButtons() {
        for (CheckMenu menu : radios)
            menu.setChecked(false);
    }

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int index, T item);
    }
}
