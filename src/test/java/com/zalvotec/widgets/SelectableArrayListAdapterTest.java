/*
 * Checks that SelectableArrayListAdapter keeps selection by position and notifies observers once
 * per selection change. It also checks that the adapter drops the selection of removed items, so
 * items added later start unselected.
 */
package com.zalvotec.widgets;

import android.database.DataSetObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SelectableArrayListAdapterTest
{
	private int changes;

	@Test
	public void selectionFollowsItems()
	{
		SelectableArrayListAdapter<String> adapter = new SelectableArrayListAdapter<String>(RuntimeEnvironment.getApplication(), 0) {};
		adapter.addAll("a", "b", "c");
		adapter.registerDataSetObserver(new DataSetObserver()
		{
			public void onChanged()
			{
				changes++;
			}
		});

		adapter.setSelected(0, true);
		adapter.setSelected(2, true);
		// Deselecting an unselected item still notifies, making three changes for three calls.
		adapter.setSelected(1, false);
		assertEquals(3, changes);
		assertTrue(adapter.isSelected(0));
		assertFalse(adapter.isSelected(1));
		assertEquals(new HashSet<>(Arrays.asList("a", "c")), new HashSet<>(adapter.getSelectedItems()));

		adapter.remove("c");
		assertEquals(1, adapter.getSelectedItemsCount());
		adapter.add("c");
		// The re-added c lands at position 2 but does not inherit the old selection.
		assertFalse(adapter.isSelected(2));

		int before = changes;
		adapter.removeSelection();
		assertEquals(0, adapter.getSelectedItemsCount());
		assertEquals(before + 1, changes);

		adapter.setSelected(1, true);
		adapter.clear();
		adapter.add("b");
		// Clearing discards the selection at position 1, and the new b at position 0 starts
		// unselected.
		assertFalse(adapter.isSelected(0));
		assertEquals(Collections.emptyList(), adapter.getSelectedItems());
	}
}
