/*
 * Pages through images on external storage listed by the Android MediaStore, optionally filtered
 * by a title glob, and wraps each row as a result that can report its size, file URL and
 * thumbnails. One query cursor is opened lazily and kept in the search. Each page read advances
 * that cursor by up to mPerPage rows on a background task, so pages follow one another in cursor
 * order. readNextPage first asks the activity for storage permission and then reads a page.
 * Results, the end-of-list signal and any error go back through the base class's trigger methods.
 */
package com.zalvotec.ImageSearchActivity.search.providers.local;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaQueryPagedImageSearch extends AbstractPagedImageSearch {

	static public final String NAME = "mediaquery";
	
	static public String PATH_BASE = "/";
	
	/**
	 * Maximum results per page; rows rejected by isValidResult do not count, so a page is short
	 * only when the cursor runs out.
	 */
	int mPerPage = 20;
		
	/**
	 * Built once by getCursor and reused; its position is the paging state carried from one page
	 * read to the next.
	 */
	Cursor _mCursorCache;
	
	BaseActivity<?, ?, ?> mActivity;
	
	
	/**
	 * The glob is stored under "title_glob", the only parameter getCursor reads.
	 */
	public MediaQueryPagedImageSearch(BaseActivity<?, ?, ?> activity, String titleGlob) {
		super();
		mActivity = activity;
		_setParam("title_glob", titleGlob);
	}
	
	public MediaQueryPagedImageSearch(BaseActivity<?, ?, ?> activity, Map<String, String> params) {
		super();
		mActivity = activity;
		mParams.putAll(params);
	}
	
	/**
	 * Casts to BaseActivity, so an Activity of another type fails here with a ClassCastException.
	 */
	public MediaQueryPagedImageSearch(Activity activity, String titleGlob) {
		this((BaseActivity<?,?,?>)activity, titleGlob);
	}
	
	public MediaQueryPagedImageSearch(Activity activity, Map<String, String> params) {
		this((BaseActivity<?,?,?>)activity, params);
	}
	
	@Override
	public String getName() { return NAME; }
	
	/**
	 * Builds the query on the first call and returns the same cursor afterwards, so later
	 * parameter changes do not reach it.
	 */
	public Cursor getCursor() {
		if(_mCursorCache != null) return _mCursorCache;
		String titleGlob = mParams.get("title_glob");
		// A glob without a wildcard is wrapped to match anywhere in the title, e.g. "cat" becomes
		// "*cat*"; a glob already holding "*" is used as given.
		if(Str.isEmpty(titleGlob)) titleGlob = "*";
		else if(!titleGlob.contains("*")) titleGlob = "*" + titleGlob + "*";
		String[] selectColumns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA};
		String whereFilter = null;
		String[] whereArgs = null;
		// On Jelly Bean and later, only images of at least 640x480 are listed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			whereFilter = MediaStore.Images.Media.WIDTH + ">=640 and " + MediaStore.Images.Media.HEIGHT + ">=480 ";
		// The title condition is added only for a non-empty glob, so the "*" set for the empty
		// case is never bound; the glob goes in as a bound argument.
		if(!isEmptySearch()) {
			if(whereFilter == null) whereFilter = MediaStore.Images.Media.TITLE + " GLOB ?";
			else whereFilter += " and " + MediaStore.Images.Media.TITLE + " GLOB ?";
			whereArgs = new String[]{titleGlob};
		}
		// Newest first by date taken, with ID as a tiebreak for images with equal dates.
		String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC";
		_mCursorCache	= mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				selectColumns, whereFilter,	whereArgs, sortOrder);
		return _mCursorCache;
	}
	
	public boolean isEmptySearch() { return Str.isEmpty(mParams.get("title_glob")); }
	
	@Override
	public void readNextPage(
			final Runnable1<List<Result>> onResults,
			final Runnable onNoMoreResults,
			final Runnable1<String> onError) {
		// The page is read only when permission is granted; on denial no callback runs.
		mActivity.runWithPermissions(BaseActivity.permission.READ_WRITE_EXTERNAL_STORAGE, new BaseActivity.OnPermissionsGrantedListener() {
			@Override
			public void onPermissionsGranted(boolean granted, int[] grantResults) {
				if(granted) readNextPageSync(onResults, onNoMoreResults, onError);
			}});
	}
	
	/**
	 * Reads the next page without asking for permission, on a task stored in mActiveTask.
	 */
	public void readNextPageSync(
			final Runnable1<List<Result>> onResults,
			final Runnable onNoMoreResults,
			final Runnable1<String> onError) {
		mActiveTask = executeTask(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Same cursor as earlier pages, so reading resumes after the last row already
				// consumed.
				Cursor cursor = getCursor();
				String errorMsg = null;
				try {
					ArrayList<Result> results = new ArrayList<Result>();
					// The rows before this page: the cursor may also have been moved by the
					// gallery's own check (BasicSearchFragment._galleryMayBeOutdated).
					int offset = cursor.getPosition() + 1;
					int colID = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					int colDATA = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					int colTITLE = cursor.getColumnIndex(MediaStore.Images.Media.TITLE);
					// E.g. with 45 matching rows that all pass isValidResult and mPerPage 20,
					// successive pages get 20, 20 and 5 results.
					while(results.size() < mPerPage && cursor.moveToNext()) {
						int imageId = cursor.getInt(colID);
						String title = cursor.getString(colTITLE);
						String filepath = cursor.getString(colDATA);
						MediaQueryResult result = new MediaQueryResult(mActivity, imageId, title, filepath);
						if(isValidResult(result)) results.add(result);
					}
					_triggerOnResults(onResults, results, offset);
					// isAfterLast is true only after moveToNext has failed, so a page that fills
					// exactly on the last row does not report the end; the next read returns an
					// empty page and reports it.
					_triggerOnNoMoreResults(onNoMoreResults, cursor.isAfterLast());
				} catch(Throwable e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				} finally {
					// Cleared on success and failure alike.
					mFetching = false;
				}
				// errorMsg stays null when nothing was thrown.
				_triggerOnError(onError, errorMsg);
				return null;
			}
		});
	}
	
	
	
	/**
	 * A single MediaStore image row with its ID, title and file path; its size and thumbnails are
	 * looked up only when asked for.
	 */
	static public class MediaQueryResult extends Result {
		private static final long serialVersionUID = -5560306129764146270L;
		
		/**
		 * _size and activity are not serialized; a deserialized result has a null activity and
		 * works out its size again.
		 */
		protected transient Point _size;
		public transient Activity activity;
		public int imageId;
		public String title;
		public String filepath;
		
		public MediaQueryResult(Activity activity, int imageId, String title, String filepath) {
			super();
			this.activity = activity;
			this.imageId = imageId;
			this.title = title;
			this.filepath = filepath;
		}
		
		@Override
		public String getTitle() { return title; }
		
		@Override
		public String getContextUrl() { return null; }
		
		@Override
		public int getWidth() { return _getSize().x; }
		
		@Override
		public int getHeight() { return _getSize().y; }
		
		/**
		 * Decodes only the image header to read width and height, then caches them in _size.
		 */
		protected Point _getSize() {
			if(_size == null) {
				BitmapFactory.Options options = new BitmapFactory.Options(); 
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(getFilepath(), options);
				_size = new Point(options.outWidth, options.outHeight);
			}
			return _size;
		}
		
		@Override
		public String getImageUrl() { return "file://" + getFilepath(); }
		
		/**
		 * Ignores idealSize and fillCrop and points at the MediaStore mini thumbnail file, or
		 * returns null when none is recorded.
		 */
		@Override
		public String getThumbUrl(Size idealSize, boolean fillCrop) {
			String thumbPath = _getThumbFilepath(MediaStore.Images.Thumbnails.MINI_KIND);
			if(thumbPath == null) return null;
			return "file://" + thumbPath;
		}
		
		public String getFilepath() { return filepath; }
		
		@Override
		public Bitmap getThumb(Size idealSize, boolean fillCrop) {
			Bitmap ret;
			// Micro thumbnails are tried only for cropped cells of at most 96x96; otherwise, or
			// when no micro file exists, the mini thumbnail is tried, then a thumbnail is decoded
			// from the full image.
			if(idealSize.width <= 96 && idealSize.height <= 96 && fillCrop) {
				ret = _loadThumbType(idealSize, MediaStore.Images.Thumbnails.MICRO_KIND);
				if(ret != null) return ret;
			}
			ret = _loadThumbType(idealSize, MediaStore.Images.Thumbnails.MINI_KIND);
			if(ret == null) ret = _generateThumb(idealSize);
			return ret;
		}
		
		protected Bitmap _loadThumbType(Size idealSize, int sizeKind) {
			Bitmap ret;
			String thumbPath = _getThumbFilepath(sizeKind);
			// The recorded path is checked on disk before decoding.
			if(thumbPath != null && new File(thumbPath).exists()) 
				ret = loadFileThumb(thumbPath, idealSize);
			else ret = null;
			return ret;
		}
		
		protected Bitmap _generateThumb(Size idealSize) {
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, options); // determine available thumb size
			// r is the largest factor by which the image can shrink while still covering the ideal
			// size on both axes; e.g. 4000x3000 for a 500x500 cell gives min(8, 6) = 6, which the
			// decoder rounds down to a power of two, 4.
			float r = Math.min(
					(float)options.outWidth/(float)idealSize.width,
					(float)options.outHeight/(float)idealSize.height
					);
			options.inJustDecodeBounds = false;
			options.inSampleSize = (int)Math.floor(r);
			Bitmap bmp = BitmapFactory.decodeFile(filepath, options); // reload thumb at correct size
			return bmp;
		}
		
		protected String _getThumbFilepath(int sizeKind) {
			String[] columns = {MediaStore.Images.Thumbnails.DATA};
			// Takes the DATA path of the first thumbnail row for this image and kind; the cursor
			// is closed in finally even on the early return.
			Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(activity.getContentResolver(), imageId, sizeKind, columns); // long id, int kind, String[] projection:
			if(thumbCursor != null) {
				try {
					if(thumbCursor.moveToFirst()) return thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
				} finally {
					thumbCursor.close();
				}
			}
			return null;
		}
		
		/**
		 * Asks MediaStore for the thumbnail bitmap directly, with no decode options.
		 */
		protected Bitmap _getThumb(int sizeKind) {
			return MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), imageId, sizeKind, null);
		}
		
		/**
		 * Queries this image's own row by ID and leaves the cursor on it; closing the returned
		 * cursor is up to the caller.
		 */
		Cursor _getCursor() {
			String[] selectColumns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.TITLE, MediaStore.Images.Media._ID};
			String whereFilter = MediaStore.Images.Media._ID + " = " + imageId;
			String[] whereArgs = null;
			String sortOrder = null;
			Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					selectColumns, whereFilter,	whereArgs, sortOrder);
			cursor.moveToFirst();
			return cursor;
		}

		@Override
		public boolean isLocal() { return true; }
		
		/**
		 * The file is the original image path; the context is not used.
		 */
		@Override
		public File getImageFile(Context context) { return new File(getFilepath()); }
	}

}
