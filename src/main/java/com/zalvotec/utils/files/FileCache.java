package com.zalvotec.utils.files;

import android.content.Context;

import java.io.File;

/**
 * A cache folder that hands out files by name.
 */
public class FileCache {
	private final File dir;

	/** @param dirPath the cache folder, created if missing; null for the app's cache folder */
	public FileCache(Context context, String dirPath) {
		dir = dirPath != null ? new File(dirPath) : context.getCacheDir();
		dir.mkdirs();
	}

	public File getFile(String name) {
		return new File(dir, name);
	}
}
