/*
 * Works out the wallpaper size the screen wants and uses it to prepare image searches. create
 * builds a provider by name and, when the quality setting is on, gives the Google provider an
 * image size through setImgSz and every provider a results filter from applySearchProviderFilter,
 * both scaled down from getWallpaperIdealSize.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.support.annotation.NonNull;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.PagedImageSearchHelper;
import com.zalvotec.ImageSearchActivity.search.providers.google.GoogleImagesPagedSearch;

import java.util.Locale;

public class WallpaperHelper
{
	private static final float QUALITY_RESOLUTION_RATIO = .8f; // search only for 80% of ideal resolution


	public static AbstractPagedImageSearch create(@NonNull Activity activity, @NonNull String providerName, @NonNull String query)
	{
		AbstractPagedImageSearch searchProvider = PagedImageSearchHelper.create(activity, providerName, query);
		// The setting defaults to true, so searches are size-filtered unless it is turned off.
		if (AH.getSettings(activity).getBoolean("sett_require_quality", true))
		{
			if (searchProvider instanceof GoogleImagesPagedSearch)
			{
				// Only the smaller screen side is passed here, e.g. round(1080 * 0.8) = 864.
				WallpaperSizeInfo wsi = getWallpaperIdealSize(activity);
				((GoogleImagesPagedSearch)searchProvider).setImgSz(Math.round(wsi.idealWidthMin * QUALITY_RESOLUTION_RATIO));
			}
			applySearchProviderFilter(activity, searchProvider);
		}
		return searchProvider;
	}


	public static WallpaperSizeInfo getWallpaperIdealSize(@NonNull Context context)
	{
		WallpaperSizeInfo wsi = new WallpaperSizeInfo();

		Size rawDisplaySize = DisplayHelper.getRawDisplaySize(context);
		// The short side is treated as the width and the long side as the height, whatever the
		// current orientation.
		int vMin = Math.min(rawDisplaySize.width, rawDisplaySize.height),
				vMax = Math.max(rawDisplaySize.width, rawDisplaySize.height);

		final WallpaperManager wm = WallpaperManager.getInstance(context);
		int dmw = wm.getDesiredMinimumWidth(),
				dmh = wm.getDesiredMinimumHeight();

		// A desired size of zero or less means the platform gives none. A 1080x1920 screen then
		// gives widths 1080 to 2160 (twice the short side, or the long side if larger) and height
		// 1920.
		wsi.idealWidthMin = vMin;
		wsi.idealWidthMax = dmw > 0 ? dmw : Math.max(vMin * 2, vMax);
		wsi.idealHeight = dmh > 0 ? dmh : vMax;

		return wsi;
	}


	public static void applySearchProviderFilter(@NonNull Context context, @NonNull AbstractPagedImageSearch searchProvider)
	{
		WallpaperSizeInfo wsi = WallpaperHelper.getWallpaperIdealSize(context);
		// The minimums are fixed when the filter is installed: 864 by 1536 for that screen.
		final int minW = Math.round(wsi.idealWidthMin * QUALITY_RESOLUTION_RATIO),
				minH = Math.round(wsi.idealHeight * QUALITY_RESOLUTION_RATIO);
		searchProvider.setResultsFilter(new Function1<Boolean, AbstractPagedImageSearch.Result>()
		{
			@Override
			public Boolean run(AbstractPagedImageSearch.Result result)
			{
				// A result below either minimum is dropped.
				return result.getWidth() >= minW && result.getHeight() >= minH;
			}
		});
	}


	public static class WallpaperSizeInfo
	{
		public int idealWidthMin, idealWidthMax, idealHeight;


		@Override
		public String toString()
		{
			return String.format(Locale.US, "{WallpaperSizeInfo (%d-%d)x%d}", idealWidthMin, idealWidthMax, idealHeight);
		}
	}
}
