/*
 * Adds selection to an ArrayAdapter by storing selected items as keys of a HashMap with null
 * values. Positions are turned into items through getItem on each call, so selection follows the
 * item's equals and hashCode, not its position. remove and clear keep the map in step with the
 * list. setSelected and removeSelection call notifyDataSetChanged so the list redraws.
 */
package com.zalvotec.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// TODO Extending ArrayAdapter and using items as keys to the selections map is bad, two values that are equals would be considered the same value
public abstract class SelectableArrayListAdapter<T> extends ArrayAdapter<T> {
	public HashMap<T, Void> selections = new HashMap<>();

	public SelectableArrayListAdapter(Context context, int resource) {
		super(context, resource);
	}

	public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}

	public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		super(context, resource, textViewResourceId, objects);
	}

	public SelectableArrayListAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
		super(context, resource, textViewResourceId, objects);
	}

	@Override
	public void remove(T object) {
		selections.remove(object);
		super.remove(object);
	}

	@Override
	public void clear() {
		// Replaces the map instead of emptying it, so a map read earlier from the public field
		// keeps its entries.
		selections = new HashMap<>();
		super.clear();
	}

	public boolean isSelected(int position) {
		return selections.containsKey(getItem(position));
	}

	public void setSelected(int position, boolean value) {
		if (value)
			selections.put(getItem(position), null);
		else
			selections.remove(getItem(position));
		notifyDataSetChanged();
	}

	public void removeSelection() {
		selections = new HashMap<>();
		notifyDataSetChanged();
	}

	public int getSelectedItemsCount() {
		return selections.size();
	}

	public List<T> getSelectedItems() {
		// Returns a new list in HashMap order, which need not match the adapter's order.
		return new ArrayList<>(selections.keySet());
	}
}
