package com.calnotro.launcher.apps;

/**
 * Constants of the launcher.
 */
public class Launcher
{
	/**
	 * Tile colour meaning "no colour" (an empty folder): 0, which Helper.setTileColor treats as no
	 * background, and which a tile colour, always opaque, never is.
	 */
	public static final int COLOR_NOT_SET = 0;
}
