package com.calnotro.launcher.apps;

import java.util.HashSet;

/**
 * The occupied cells of one workspace screen. It has no size: any cell may be set, and a cell never
 * set is free.
 */
public class OccupiedCellLayout
{
	private final HashSet<Long> occupied = new HashSet<Long>();

	public void setOccupied(int x, int y, boolean isOccupied)
	{
		if (isOccupied)
			occupied.add(key(x, y));
		else
			occupied.remove(key(x, y));
	}

	public boolean isOccupied(int x, int y)
	{
		return occupied.contains(key(x, y));
	}

	private static long key(int x, int y)
	{
		return ((long)x << 32) | (y & 0xFFFFFFFFL);
	}
}
