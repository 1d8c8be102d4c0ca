/*
 * Checks where DefaultsArranger places items on a grid of screens. Each placement is a
 * findNearestArea call followed by occupy, so later searches treat the cell as taken. The tests
 * pin down placement order for several spans, column widths and remaining-item counts, and check
 * that cells never overlap.
 */
package com.calnotro.launcher.apps.helper;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

public class DefaultsArrangerTest
{
	/**
	 * The coordinates found for the span are marked occupied before returning, so repeated calls
	 * on the same arranger step through the grid; the result reads "x,y".
	 */
	private static String place(DefaultsArranger da, int spanX, int spanY, int colSpan, int leftCount)
	{
		int[] xy = new int[2];
		da.findNearestArea(xy, spanX, spanY, colSpan, leftCount, false);
		da.occupy(xy[0], xy[1], spanX, spanY);
		return xy[0] + "," + xy[1];
	}

	@Test
	public void placesItemsOfSeveralSpansOnSeveralScreensWithoutOverlap()
	{
		// A 4x4 grid with two screens of mixed spans. The second argument to findNearestArea is
		// the column span (2), and left counts down the items still to place on that screen.
		DefaultsArranger da = new DefaultsArranger(4, 4);
		int[][][] screens = {{{2, 2}, {1, 1}, {1, 1}, {2, 1}, {1, 1}, {2, 2}, {1, 2}}, {{1, 1}, {2, 2}, {2, 1}}};
		for (int s = 0; s < screens.length; s++)
		{
			da.setScreen(s);
			Set<String> cells = new HashSet<>();
			int left = screens[s].length;
			for (int[] span : screens[s])
			{
				int[] xy = new int[2];
				da.findNearestArea(xy, span[0], span[1], 2, left--, false);
				// The first item on each screen must land at the origin, which shows that
				// setScreen starts from an empty grid for a new screen.
				if (cells.isEmpty())
					assertEquals("0,0", xy[0] + "," + xy[1]);
				// Each covered cell is added to a set; a false return from add means two items
				// overlap, and the failure message names that cell.
				for (int x = xy[0]; x < xy[0] + span[0]; x++)
					for (int y = xy[1]; y < xy[1] + span[1]; y++)
						assertTrue(x + "," + y, cells.add(x + "," + y));
				da.occupy(xy[0], xy[1], span[0], span[1]);
			}
		}
		// Returning to screen 0 must still find the first item, so occupancy is kept per screen
		// rather than reset; screen 3 is expected to throw an Error.
		da.setScreen(0);
		assertTrue(da.isOccupied(0, 0, 1, 1));
		assertThrows(Error.class, () -> da.setScreen(3));
	}

	@Test
	public void findNearestAreaRules()
	{
		// On a 4x2 grid, 2x1 items with column span 2 fill a two-wide column top to bottom before
		// moving right. The fifth item is expected at 4,0, past the grid width.
		DefaultsArranger wide = new DefaultsArranger(4, 2);
		wide.setScreen(0);
		for (String xy : new String[] {"0,0", "0,1", "2,0", "2,1", "4,0"})
			assertEquals(xy, place(wide, 2, 1, 2, 9));

		// With 1x1 items and two items left, placement runs across the row inside the two-wide
		// column (0,0 then 1,0) before the next row; after both rows fill it moves on to 2,0.
		DefaultsArranger rows = new DefaultsArranger(4, 2);
		rows.setScreen(0);
		for (String xy : new String[] {"0,0", "1,0", "0,1", "1,1", "2,0"})
			assertEquals(xy, place(rows, 1, 1, 2, 2));

		// With one item left, 1x1 items go straight down the first column (0,0, 0,1, 0,2). Only
		// when that column is full do they wrap to 1,2.
		DefaultsArranger down = new DefaultsArranger(4, 3);
		down.setScreen(0);
		for (String xy : new String[] {"0,0", "0,1", "0,2", "1,2"})
			assertEquals(xy, place(down, 1, 1, 2, 1));

		// A column span of 4 on a one-row grid places 2x1 items side by side, with the third again
		// beyond the width at 4,0.
		DefaultsArranger inColumn = new DefaultsArranger(4, 1);
		inColumn.setScreen(0);
		for (String xy : new String[] {"0,0", "2,0", "4,0"})
			assertEquals(xy, place(inColumn, 2, 1, 4, 9));
	}
}
