/*
 * Searches the local file system from PATH_BASE for files whose names match a wildcard pattern, or
 * for common image extensions when no pattern is given. A single CancellableFileFinderInterator is
 * built once per search and shared across calls. Each readNextPage call continues from where the
 * previous one stopped, on a background task. Found files are wrapped as FilesystemResult objects,
 * which read image size lazily from the file header and load thumbnails from disk.
 */
package com.zalvotec.ImageSearchActivity.search.providers.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.utils.files.CancellableFileFinderInterator;
import com.zalvotec.utils.files.FilenameUtils;
import com.zalvotec.utils.files.IOCase;
import com.zalvotec.utils.files.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilesystemPagedImageSearch extends AbstractPagedImageSearch {

	public final static String NAME = "filesystem";

	// base path to search in
	public static String PATH_BASE = "/";

	// number of searched files to return in a call
	int mPerPage = 1;

	/**
	 * Starts at -1 so the first readNextPage reports page 0 at offset 0.
	 */
	int mCurrentPageIndex = -1;

	CancellableFileFinderInterator mFileFinder;



	public FilesystemPagedImageSearch(String wildcardPattern) {
		_setParam("wildcard_pattern", wildcardPattern);
		_initFileFinder(PATH_BASE, wildcardPattern);
	}

	public FilesystemPagedImageSearch(Map<String, String> params) {
		// any parameters that were set must be propagated
		mParams.putAll(params);

		// A missing wildcard_pattern passes null, which _initFileFinder turns into *, matching all
		// image extensions.
		_initFileFinder(PATH_BASE, params.get("wildcard_pattern"));
	}


	@Override
	public String getName() {
		return NAME;
	}

	protected void _initFileFinder(String baseDirPath, String wildcardPatternBase) {
		// make it possible to search for contained
		final String wildcardPattern = wildcardPatternBase == null || wildcardPatternBase.length() == 0 ?
				"*" : !wildcardPatternBase.contains("*") ?
				"*" + wildcardPatternBase + "*" : wildcardPatternBase;

		// After normalising, the pattern is never null or empty: null or empty becomes *, and a
		// plain word such as cat becomes *cat*, so names containing it match.
		mFileFinder = new CancellableFileFinderInterator(new File(baseDirPath), null, null, new Predicate<File>() {
			@Override
			public boolean apply(File pathname) {
				// Directories are never results. A pattern other than * matches names
				// case-insensitively, while * falls back to a case-sensitive extension regex, so
				// photo.jpg matches but PHOTO.JPG does not.
				return pathname.isDirectory() ? false : wildcardPattern != null && wildcardPattern.length() > 0 && !wildcardPattern.equals("*") ?
						// use given pattern to match name
						FilenameUtils.wildcardMatch(pathname.getName(), wildcardPattern, IOCase.INSENSITIVE) :
						// if no pattern, then match all name with standard associated images
						pathname.getName().matches(".*\\.(bmp|gif|jpe?g|png|webp|tga|dds|psd)$");
			}
		});
	}




	@Override
	public void readNextPage(final Runnable1<List<Result>> onResults, final Runnable onNoMoreResults, final Runnable1<String> onError) {
		final int pageIndex = ++mCurrentPageIndex;

		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				String errorMsg = null;
				try {
					ArrayList<Result> results = new ArrayList<>();
					// Files rejected by isValidResult do not count, so the loop reads on until
					// mPerPage valid files are found or the finder runs out. With mPerPage at 1,
					// each page holds at most one file.
					while (mFileFinder.hasNext(this) && results.size() < mPerPage) {
						File file = mFileFinder.next(this);
						FilesystemResult result = new FilesystemResult(file);
						if (isValidResult(result))
							results.add(result);
					}

					// With one file per page, page 4 starts at offset 4.
					_triggerOnResults(onResults, results, pageIndex * mPerPage);
					_triggerOnNoMoreResults(onNoMoreResults, !mFileFinder.hasNext());

				} catch (Throwable t) {
					t.printStackTrace();
					// Any failure, including unchecked errors, is passed to onError with its
					// message.
					errorMsg = t.getMessage();
				} finally {
					mFetching = false;
				}

				_triggerOnError(onError, errorMsg);
				return null;
			}
		});
	}


	public static class FilesystemResult extends Result {

		private static final long serialVersionUID = -6848618831092771695L;

		public File file;
		/**
		 * Transient, so a deserialized result measures the file again on first use.
		 */
		protected transient Point _size;



		public FilesystemResult(File file) {
			this.file = file;
		}


		@Override
		public String getTitle() {
			return file.getName();
		}

		@Override
		public String getContextUrl() {
			return null;
		}

		@Override
		public int getWidth() {
			return _getSize().x;
		}

		@Override
		public int getHeight() {
			return _getSize().y;
		}

		protected Point _getSize() {
			if (_size == null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Set to true to determine image size without loading the bitmap into memory
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				// With inJustDecodeBounds set, only the dimensions are read. For an undecodable
				// file they are -1, and that value is cached as well.
				_size = new Point(options.outWidth, options.outHeight);
			}

			return _size;
		}

		@Override
		public String getImageUrl() {
			return file.toURI().toString();
		}


		@Override
		public String getThumbUrl(Size idealSize, boolean fillCrop) {
			// there are no thumbs
			return file.toURI().toString();
		}

		@Override
		public Bitmap getThumb(Size idealSize, boolean fillCrop) {
			// getThumbUrl returns the full file URI, but the bitmap here is produced by
			// loadFileThumb for the ideal size.
			return loadFileThumb(file.getPath(), idealSize);
		}

		@Override
		public boolean isLocal() {
			return true;
		}

		@Override
		public File getImageFile(Context context) {
			return file;
		}

	}





}
