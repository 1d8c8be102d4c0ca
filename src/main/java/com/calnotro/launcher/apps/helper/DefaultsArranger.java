/*
 * Tracks which grid cells are taken on each screen and finds the first free spot for an item of a
 * given span. setScreen picks the current screen's grid, and findNearestArea, occupy, isOccupied
 * and print all work on that grid, so setScreen must be called first. Screen grids are created
 * lazily and in order. The search walks vertical bands colSpan cells wide, going down a band
 * before moving right to the next one.
 */
package com.calnotro.launcher.apps.helper;

import com.calnotro.launcher.apps.OccupiedCellLayout;
import com.zalvotec.debug.D;

import java.util.ArrayList;

public class DefaultsArranger
{
	/**
	 * Grid of the screen chosen by setScreen; it stays null until the first setScreen call.
	 */
	OccupiedCellLayout mOccupiedScreen;
	ArrayList<OccupiedCellLayout> mOccupiedScreens;

	/**
	 * Starts at -1 so that the first setScreen(0) counts as a change and creates screen 0.
	 */
	protected int screen = -1;
	private int mAreaW;
	private int mAreaH;

	public DefaultsArranger(int areaW, int areaH)
	{
		mAreaW = areaW;
		mAreaH = areaH;
		mOccupiedScreens = new ArrayList<OccupiedCellLayout>();
	}

	/**
	 * An index equal to the list size appends a fresh grid, so screens must be reached in order:
	 * with two screens, index 2 creates a third, while index 4 throws Error.
	 */
	OccupiedCellLayout getOccupiedScreen(int screen)
	{
		if(screen < 0 || screen > mOccupiedScreens.size())
			throw new Error("invalid screen=" + screen + ", mOccupiedScreens.size()=" + mOccupiedScreens.size());

		if(screen == mOccupiedScreens.size() || mOccupiedScreens.get(screen) == null)
			mOccupiedScreens.add(new OccupiedCellLayout());

		return mOccupiedScreens.get(screen);
	}

	public int getScreen()
	{
		return screen;
	}

	public void setScreen(int newIndex)
	{
		if(screen != newIndex)
		{
			screen = newIndex;
			mOccupiedScreen = getOccupiedScreen(screen);
		}
	}

	/**
	 * Writes the column into resultXY[0] and the row into resultXY[1]. The loop stops only once
	 * isOccupied reports the area free.
	 */
	public void findNearestArea(int[] resultXY, int spanX, int spanY, int colSpan, int leftCount, boolean debug)
	{
		if(debug)
			print();

		boolean isSmall;
		boolean canStillFillY;
		boolean xNotFilled;
		boolean yNotFilled;

		int posXcol = 0;
		int posX = 0;
		int posY = 0;

		while(isOccupied(posX, posY, spanX, spanY))
		{
			if(debug)
				D.w("---------------------occupied at :" + posX + "x" + posY + "," + spanX + "x" + spanY);

			isSmall = spanX == 1;
			// One-wide items step across the band only when the rows left from posY down are no
			// more than leftCount, outside the first band, or when leftCount is negative. With
			// mAreaH=4 and leftCount=2 they move down through rows 0 and 1 and step across from
			// row 2.
			canStillFillY = (posXcol > 0 || leftCount <= -1 || mAreaH - posY <= leftCount);
			if(leftCount < mAreaH && !isOccupied(posX, mAreaH - leftCount, spanX, spanY))
				canStillFillY = (mAreaH - posY <= leftCount);
			// True unless posX is the band's last column: with colSpan=3, posX 0 and 1 give true
			// and 2 gives false.
			xNotFilled = posX % colSpan < colSpan - 1;
			yNotFilled = posY + spanY < mAreaH;

			if(debug)
			{
				D.w("posXcol=" + posXcol);
				D.w("posX=" + posX);
				D.w("posY=" + posY);
				D.w("mAreaH=" + mAreaH);
				D.w("leftCount=" + leftCount);
				D.w("isSmall=" + isSmall);
				D.w("canStillFillY=" + canStillFillY);
				D.w("xNotFilled=" + xNotFilled);
				D.w("yNotFilled=" + yNotFilled);
			}

			if(isSmall && canStillFillY && xNotFilled)
			{
				if(debug)
					D.w("increase x");
				posX++;
				continue;
			}

			if(yNotFilled)
			{
				if(debug)
					D.w("increase y");
				posY++;
				posX = posXcol;
				continue;
			}

			if(debug)
				D.w("increase col");
			posY = 0;
			// Wider items first retry row 0 at the band's remaining columns; a free one ends the
			// search there instead of jumping a whole band.
			if(!isSmall)
			{
				// look for a free spot inside the current column before moving on
				boolean foundFree = false;
				for(posX = posXcol + 1; posX < posXcol + colSpan; posX++)
					if(!isOccupied(posX, posY, spanX, spanY))
					{
						foundFree = true;
						break;
					}
				if(foundFree)
					break;
			}
			posXcol += colSpan;
			posX = posXcol;
		}

		if(debug)
			D.w("------------------------------------------free at :" + posX + "x" + posY + "," + spanX + "x" + spanY);
		resultXY[0] = posX;
		resultXY[1] = posY;
	}

	public void occupy(int x, int y, int w, int h)
	{
		for(int i = x; i < x + w; i++)
			for(int j = y; j < y + h; j++)
				mOccupiedScreen.setOccupied(i, j, true);
	}

	public boolean isOccupied(int x, int y, int w, int h)
	{
		for(int i = x; i < x + w; i++)
			for(int j = y; j < y + h; j++)
				if(mOccupiedScreen.isOccupied(i, j))
					return true;
		return false;
	}

	public void print()
	{
		D.w("[screen=" + screen + "]");
		for(int j = 0; j < mAreaH; j++)
		{
			String s = "";
			for(int i = 0; i < mAreaW; i++)
				s += (mOccupiedScreen.isOccupied(i, j) ? "#" : ".");
			D.w(s);
		}
	}

}
