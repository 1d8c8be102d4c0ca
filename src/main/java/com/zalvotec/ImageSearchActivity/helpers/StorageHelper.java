/*
 * The app's download and cache directory paths are chosen and held here in static fields, which
 * stay null until initStorageDirectory runs. For each path, _chooseDir tries a settings value and
 * then three fallback roots in order, and takes the first directory that exists or can be created
 * and is writable. Downloads try the public Pictures directory, then the app's external Pictures
 * directory, then internal files; the cache tries external cache, internal cache, then internal
 * files. Creation failures are reported through A.sendDebugEvent. clearCache empties whichever
 * cache directory was chosen.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.solvelin.appsupport.runnables.Function1;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;

public class StorageHelper {

	public static String CACHE_PATH;
	public static String DOWNLOADS_PATH;

	public final static String EXTERNAL_DIR_TYPE = Environment.DIRECTORY_PICTURES;

	protected static String _abspath(File file) { return file != null ? file.getAbsolutePath() : null; }


	public static void initStorageDirectory(Context context, String downloadPathSetting, String cachePathSetting) {
		// The downloads directory is nested as the storage directory name, then a slash, then the
		// downloads directory name, both taken from string resources.
		String downloadsDirname = context.getResources().getString(R.string.storage_dirname) + "/" + context.getResources().getString(R.string.downloads_dirname);
		String cacheDirname = context.getResources().getString(R.string.cache_dirname);
		// Missing internal directories become an empty string and missing external ones become
		// null through _abspath; either way the empty check in _chooseDir skips them.
		String appInternalPath = context.getFilesDir() != null ? context.getFilesDir().getAbsolutePath() : "";
		String appCachePath = context.getCacheDir() != null ? context.getCacheDir().getAbsolutePath() : "";
		String appExternalPath = _abspath(context.getExternalFilesDir(EXTERNAL_DIR_TYPE));
		String appExternalCachePath = _abspath(context.getExternalCacheDir());
		String globalExternalPath = _abspath(Environment.getExternalStoragePublicDirectory(EXTERNAL_DIR_TYPE));
		// choose download path
		DOWNLOADS_PATH = _chooseDir(downloadPathSetting, globalExternalPath,
				appExternalPath, appInternalPath,
				downloadsDirname, "");

		// choose cache path
		CACHE_PATH = _chooseDir(cachePathSetting, appExternalCachePath,
				appCachePath, appInternalPath,
				cacheDirname, "");
	}

	/**
	 * Tries the settings value, then path1, path2 and path3 (each joined with dirname and pathSuffix).
	 * @return the first path whose directory exists or could be created and is writable
	 */
	protected static String _chooseDir(final String settingsValue, final String path1, final String path2, final String path3, final String dirname, final String pathSuffix) {
		Function1<Boolean, String> tryCreateDir = new Function1<Boolean, String>() {
			@Override
			public Boolean run(String path) {
				boolean result;
				if(_createDir(path))
					result = true;
				else {
					// On KitKat and later, a failure under path1 is not reported; failures
					// anywhere else send a debug event.
					boolean isWorkingPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && path.startsWith(path1);
					if(!isWorkingPath)
						A.sendDebugEvent("BESettings.initStorageDirectory() failed path creation",
								D.getStandardInfo() + ", path=" + path +
								", settingsValue=" + settingsValue +
								", path1="+path1+
								", path2="+path2+
								", path3="+path3+
								", dirname="+dirname+
								", pathSuffix="+pathSuffix);
					result = false;
				}
				return result;
			}
		};
		String path = null;
		// An absolute setting is used as is, and a relative one is placed under path1. Example: a
		// setting of "pics" with path1 "/p1" and suffix "" gives "/p1/pics".
		if(!Str.isEmpty(settingsValue)) {
			if(new File(settingsValue).isAbsolute())
				path = settingsValue;
			else
				path = path1 + "/" + settingsValue + pathSuffix;
			if(tryCreateDir.run(path))
				return path;
		}
		if(!Str.isEmpty(path1)) {
			path = path1 + "/" + dirname + pathSuffix;
			if(tryCreateDir.run(path))
				return path;
		}
		if(!Str.isEmpty(path2)) {
			path = path2 + "/" + dirname + pathSuffix;
			if(tryCreateDir.run(path))
				return path;
		}
		if(!Str.isEmpty(path3)) {
			path = path3 + "/" + dirname + pathSuffix;
			if(tryCreateDir.run(path))
				return path;
		}
		// When every candidate fails, the last path tried is still returned. The event is sent
		// only when no candidate was tried at all, in which case null is returned.
		if(Str.isEmpty(path))
			A.sendDebugEvent("BESettings.initStorageDirectory() no path found", "path=" + path);
		return path;
	}

	protected static boolean _createDir(String path){
		boolean result = false;
		if(Str.isEmpty(path))
			A.sendDebugEvent("BESettings._createDir() called with path null", "path="+path);
		else {
			File f = new File(path);
			// An existing directory is not recreated. mkdirs also creates any missing parents, and
			// the result must also be writable to count.
			if ((f.isDirectory() || f.mkdirs()) && f.canWrite())
				result = true;
		}
		return result;
	}

	/**
	 * Deletes all files in the cache directory.
	 */
	public static void clearCache() {
		// Before initStorageDirectory has set a path, this does nothing.
		if(CACHE_PATH == null || CACHE_PATH.length() == 0)
			return;
		File cacheDir = new File(CACHE_PATH);

		if(cacheDir.isDirectory())
			for (File file : cacheDir.listFiles()) {
					// Return values are ignored, and File.delete fails on a non-empty directory,
					// so only plain files and empty subdirectories are removed.
					file.delete();
			}
	}

}
