/*
 * Sets a bundled default wallpaper sized to the device. It picks the raw image that fits the ideal
 * wallpaper height, decodes it, scales it to cover the target size and center-crops it to exactly
 * that size. getThumbBitmap ties the scale and crop steps together.
 */
package com.calnotro.launcher.apps.helper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvelin.appsupport.activity.BaseActivity;
import com.calnotro.launcher.apps.R;
import com.zalvotec.ImageSearchActivity.helpers.WallpaperHelper;

import java.io.IOException;
import java.io.InputStream;

public class Wallpaper
{
	/**
	 * Set default wallpaper as the one corresponding to the most appropriate size of current device
	 */
	public static void setDefaultWallpaper(BaseActivity activity)
	{
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity.getApplicationContext());

		try
		{
			WallpaperHelper.WallpaperSizeInfo wsi = WallpaperHelper.getWallpaperIdealSize(activity);
			int screenWidth = wsi.idealWidthMax, screenHeight = wsi.idealHeight;
			int wallpaperResource = R.raw.wallpaper_3840p;
			// The thresholds narrow from the largest image down: a height of 1080 ends on the
			// 1920p image, while a height of 2000 keeps the 3840p one.
			if (screenHeight <= 1920)
				wallpaperResource = R.raw.wallpaper_1920p;
			if (screenHeight <= 960)
				wallpaperResource = R.raw.wallpaper_960p;
			if (screenHeight <= 480)
				wallpaperResource = R.raw.wallpaper_480p;

			InputStream wallpaperStream = activity.getResources().openRawResource(wallpaperResource);
			Bitmap srcBitmap = BitmapFactory.decodeStream(wallpaperStream);
			wallpaperStream.close();
			// A failed decode throws Error, which the IOException handler below does not catch.
			if (srcBitmap == null)
				throw new Error("Invalid srcBitmap=" + srcBitmap);
			Bitmap wallpaperBitmap = getThumbBitmap(srcBitmap, screenWidth, screenHeight);
			wallpaperManager.setBitmap(wallpaperBitmap);
		}
		catch (IOException e)
		{
			activity.toast("Default wallpaper could not be set");
			e.printStackTrace();
		}
	}

	public static Bitmap getThumbBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight)
	{
		return getCroppedBitmap(getScaledBitmap(srcBitmap, dstWidth, dstHeight, true), dstWidth, dstHeight);
	}

	public static Bitmap getCroppedBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight)
	{
		// Centers the crop: cutting a 1000x1500 bitmap to 1000x1400 starts at x=0, y=50. The
		// source must be at least the target size on each side, or createBitmap gets out-of-range
		// bounds and throws.
		int x = (srcBitmap.getWidth() - dstWidth) / 2;
		int y = (srcBitmap.getHeight() - dstHeight) / 2;
		return Bitmap.createBitmap(srcBitmap, x, y, dstWidth, dstHeight);
	}

	public static Bitmap getScaledBitmap(Bitmap srcBitmap, int fitWidth, int fitHeight, boolean fill)
	{
		double scale;
		if (srcBitmap == null)
			throw new Error("Invalid srcBitmap=" + srcBitmap);

		int srcWidth = srcBitmap.getWidth();
		int srcHeight = srcBitmap.getHeight();

		double widthScale = (double)(fitWidth) / (double)srcWidth;
		double heightScale = (double)(fitHeight) / (double)srcHeight;

		// Fill takes the larger ratio so both sides cover the target, and fit takes the smaller so
		// both sides fit inside it: a 4000x3000 source for 1080x1920 fills at 0.64, giving about
		// 2560x1920.
		if (fill)
			scale = Math.max(widthScale, heightScale);
		else
			scale = Math.min(widthScale, heightScale);

		// Rounding up keeps each side at least the target's, which the later crop needs.
		int finalWidth = (int)Math.ceil(srcWidth * scale);
		int finalHeight = (int)Math.ceil(srcHeight * scale);
		return Bitmap.createScaledBitmap(srcBitmap, finalWidth, finalHeight, true);
	}

}
