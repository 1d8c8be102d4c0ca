package com.solvelin.appsupport.components.menu;

@Deprecated
public class SpinnerMenu extends AbstractSpinnerMenu<String> {
    /**
     * Create a new SpinnerMenu; uses the selected item's icon when iconRes is 0.
     */
    public SpinnerMenu(String label, int iconRes, String selectedValue) {
        super(label, iconRes, selectedValue);
    }

    /**
     * Create a new SpinnerMenu using the selected item's icon.
     */
    public SpinnerMenu(String label, String selectedValue) {
        super(label, selectedValue);
    }

    /**
     * The label is both the shown text and the value, so selection matches labels against
     * selectedValue.
     */
    public SpinnerMenu add(String label, int iconRes) {
        add(label, label, iconRes, iconRes);
        return this;
    }
    public SpinnerMenu add(String label, int iconOnRes, int iconOffRes) {
        add(label, label, iconOnRes, iconOffRes);
        return this;
    }


    /**
     * Narrows the generic listener to String values.
     */
    @Deprecated
    public interface OnItemSelectedListener extends AbstractSpinnerMenu.OnItemSelectedListener<String> {
        void onItemSelected(int index, String item);
    }
}
