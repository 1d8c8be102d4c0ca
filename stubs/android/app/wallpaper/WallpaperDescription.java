package android.app.wallpaper;

/**
 * Stand-in for the platform class (SDK 36) that Robolectric 4.18.1's ShadowWallpaperManager names
 * in its signatures and that android-all 15 lacks; without it WallpaperManager can't load.
 */
public final class WallpaperDescription
{
}
