/*
 * Checks which bundled image setDefaultWallpaper picks for the screen size and how it is scaled
 * and cropped. Each case sets screen qualifiers, applies the wallpaper, and reads the bitmap from
 * the shadow WallpaperManager. The size shows the scaling, and the bottom-right pixel colour shows
 * which source image was used.
 */
package com.calnotro.launcher.apps.helper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calnotro.launcher.apps.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest
{
	private MainActivity activity;

	@Before
	public void start()
	{
		BitmapFactory.decodeFile("stubs/images/red_cat.png");
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Calls setDefaultWallpaper on each use, so a qualifier change before the call is reflected in
	 * the result. The colour is checked at the last pixel of the expected size.
	 */
	private void assertWallpaper(int width, int height, int color)
	{
		Wallpaper.setDefaultWallpaper(activity);
		Bitmap set = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(width + "x" + height, set.getWidth() + "x" + set.getHeight());
		assertEquals(color, set.getPixel(width - 1, height - 1));
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-mdpi")
	public void setsImageScaledAndCroppedForScreen()
	{
		// A 480x800 dp screen at mdpi (800 px tall) is expected to get a wallpaper twice the
		// screen width, 960x800.
		assertWallpaper(960, 800, 0xFF00897B);
	}

	@Test
	public void picksSmallestImageAtLeastAsTall()
	{
		RuntimeEnvironment.setQualifiers("w240dp-h480dp-mdpi");
		// A 480 px tall screen gets a square 480x480 wallpaper from the image with this corner
		// colour.
		assertWallpaper(480, 480, 0xFF3949AB);
		// 270 px scaled by 312 / 270 must still cover 312 px
		RuntimeEnvironment.setQualifiers("w156dp-h312dp-mdpi");
		assertWallpaper(312, 312, 0xFF3949AB);
		// At 961 px tall a different source image is chosen, again cropped square.
		RuntimeEnvironment.setQualifiers("w240dp-h961dp-mdpi");
		assertWallpaper(961, 961, 0xFF6D4C41);
	}
}
