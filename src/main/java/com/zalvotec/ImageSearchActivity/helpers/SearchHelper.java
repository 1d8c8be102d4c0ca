/*
 * These are static helpers for image search. They cover preparing gallery items, choosing the
 * download and cache paths, loading thumbnails and full images, building share intents, and
 * caching decoded resource bitmaps. The image loaders first read only the image bounds, then
 * compute a power-of-two inSampleSize from two limits, the GL maximum texture size and an optional
 * ideal pixel area. They then decode inside MemoryTrimmer.create. The item loaders turn any load
 * failure into a logged null.
 */
package com.zalvotec.ImageSearchActivity.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.runnables.Function;
import com.zalvotec.Common.BitmapLoader;
import com.zalvotec.ImageSearchActivity.search.providers.AbstractPagedImageSearch;
import com.zalvotec.ImageSearchActivity.search.providers.local.MediaQueryPagedImageSearch;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;
import com.zalvotec.ImageSearchActivity.widgets.ThumbGalleryAdapter;
import com.zalvotec.debug.D;
import com.zalvotec.utils.MemoryTrimmer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchHelper {

	/**
	 * Entries are keyed by loadResourceImageCached's cache id, and the weak references let the
	 * garbage collector reclaim a bitmap that nothing else holds.
	 */
	private static SparseArray<WeakReference<Bitmap>> _drawableCache = new SparseArray<>();

	public static void setupItemsTransientFields(
			@NonNull Activity activity, @NonNull List<? extends SearchGalleryAdapter.Item> items) {
		// An item still in LOADING is set back to PENDING, and each media-query result gets the
		// given activity attached.
		for(SearchGalleryAdapter.Item item : items) {
			if(item.status == ThumbGalleryAdapter.Item.Status.LOADING)
				item.status = ThumbGalleryAdapter.Item.Status.PENDING;
			if(item.result instanceof MediaQueryPagedImageSearch.MediaQueryResult)
				((MediaQueryPagedImageSearch.MediaQueryResult) item.result).activity = activity;
		}
	}

	public static void initDownloadsAndCacheDirectories(Context context) {
		// The order matters here: clearCache reads CACHE_PATH, so it must run after the paths are
		// chosen. The null settings mean only the fallback directories are tried.
		StorageHelper.initStorageDirectory(context, null, null);
		StorageHelper.clearCache();
		AbstractPagedImageSearch.Result.imagesDirPath = StorageHelper.DOWNLOADS_PATH;
		AbstractPagedImageSearch.Result.thumbnailsDirPath = StorageHelper.CACHE_PATH;
		D.i("DOWNLOADS_PATH=" + StorageHelper.DOWNLOADS_PATH);
		D.i("CACHE_PATH=" + StorageHelper.CACHE_PATH);
	}

	public static Bitmap loadItemCachedThumbCache(SearchGalleryAdapter.Item item) {
		Bitmap bmp = null;
		try {
			// With no ideal size, a thumbnail is reduced only by the texture limit. Any failure,
			// including a missing cached file, yields null.
			bmp = SearchHelper.loadLocalImageMemorySafe(
					item.result.getCachedThumbFile().getAbsolutePath(), null);
		} catch(Throwable t) {
			D.e("could not load item thumb cache: "+t.getMessage());
			t.printStackTrace();
		}
		return bmp;
	}

	public static Bitmap loadItemImage(Context context, SearchGalleryAdapter.Item item, Size idealSize) {
		Bitmap image;
		try {
			image = SearchHelper.loadLocalImageMemorySafe(
					item.result.getImageFile(context).getAbsolutePath(), idealSize);
		} catch(Throwable t) {
			D.e("could not load item image with url " + item.result.getImageUrl() + ": " + t.getMessage());
			t.printStackTrace();
			image = null;
		}
		return image;
	}

	@NonNull
	public static Bitmap loadLocalImageMemorySafe(@NonNull Context context, @NonNull Uri imgUrl, @NonNull Size idealSize) throws Throwable {
		// The whole stream is read into memory, then the byte-array overload does the sizing and
		// decoding.
		InputStream is = context.getContentResolver().openInputStream(imgUrl);
		if(is == null)
			throw new RuntimeException("Image file stream could not be opened");
		byte[] bytes = IS.getByteArrayFromInputStream(is);
		if(bytes == null)
			throw new RuntimeException("Image file stream could not be read");
		return loadLocalImageMemorySafe(bytes, idealSize);
	}

	@NonNull
	public static Bitmap loadLocalImageMemorySafe(@NonNull final byte[] bytes, @Nullable Size idealSize) throws Throwable {
		// Only the bounds are decoded here, so outWidth and outHeight are known before any pixels
		// are allocated.
		BitmapFactory.Options bmpInfo = _getImageInfo(bytes);
		float bw = bmpInfo.outWidth;
		float bh = bmpInfo.outHeight;
		float maxTextureSize = OpenGLHelper.getMaxTextureSize();
		// ratioMax is a linear scale keeping the longer side within the GL texture limit, and
		// ratioIdeal the linear scale to the ideal area; with no ideal size it is 1, which means
		// no ideal-size reduction.
		float ratioMax = maxTextureSize / Math.max(bw, bh);
		// Example: an ideal size of 1000x1000 for a 4000x4000 image gives sqrt(1000000 / 16000000)
		// = 0.25.
		float ratioIdeal = idealSize != null ? (float) Math.sqrt(idealSize.width * idealSize.height / (bw * bh)) : 1;
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// When the texture limit is the tighter constraint and forces shrinking, the exponent is
		// rounded up so the longer side fits. Example: a limit of 4096 on a 10000x5000 image gives
		// ratioMax 0.4096 and log2(2.44) about 1.29, which rounds up to 2, so inSampleSize is 4
		// and the decoded size is 2500x1250. If neither branch runs, inSampleSize stays at its
		// default and the image decodes at full size.
		if(ratioMax < ratioIdeal && ratioMax < 1) {
			int ratio = (int) Math.ceil(Math.log(1 / ratioMax) / Math.log(2));
			options.inSampleSize = 1 << ratio;
		} else if(ratioIdeal < 1) {
			// Otherwise round down so the image never ends up smaller than the ideal size.
			// Example: ratioIdeal 0.1 gives log2 of 10, about 3.3, which rounds down to 3, so
			// inSampleSize is 8.
			int ratio = (int) Math.floor(Math.log(1 / ratioIdeal) / Math.log(2));
			options.inSampleSize = 1 << ratio;
		}

		// The decode is handed to MemoryTrimmer.create as a Function, so MemoryTrimmer.create is
		// what runs the decode.
		return MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
			}
		});
	}


	/**
	 * This uses the same sizing rules as the byte-array overload, but decodes from a file path
	 * through BitmapLoader, with the extension taken from the path.
	 */
	public static Bitmap loadLocalImageMemorySafe(@NonNull final String imagePath, @Nullable Size idealSize) throws Throwable {
		BitmapFactory.Options bmpInfo = _getImageInfo(imagePath);
		float bw = bmpInfo.outWidth;
		float bh = bmpInfo.outHeight;
		float maxTextureSize = OpenGLHelper.getMaxTextureSize();
		float ratioMax = maxTextureSize / Math.max(bw, bh);
		float ratioIdeal = idealSize != null ? (float) Math.sqrt(idealSize.width * idealSize.height / (bw * bh)) : 1;
		final BitmapLoader.LoadOptions loadOptions = new BitmapLoader.LoadOptions();
		loadOptions.extension = BitmapLoader.LoadOptions.getExtension(imagePath);
		if(ratioMax < ratioIdeal && ratioMax < 1) {
			int ratio = (int) Math.ceil(Math.log(1 / ratioMax) / Math.log(2));
			loadOptions.inSampleSize = 1 << ratio;
		} else if(ratioIdeal < 1) {
			int ratio = (int) Math.floor(Math.log(1 / ratioIdeal) / Math.log(2));
			loadOptions.inSampleSize = 1 << ratio;
		}

		return MemoryTrimmer.create(new Function<Bitmap>() {
			@Override
			public Bitmap run() {
				try {
					return BitmapLoader.getBitmapFromFile(imagePath, loadOptions);
				} catch(IOException e) {
					// Function.run declares no checked exceptions, so the IOException is wrapped;
					// the Throwable catch in loadItemImage and loadItemCachedThumbCache still
					// catches it.
					throw new RuntimeException(e);
				}
			}
		});
	}


	@AnyThread
	@NonNull
	private static BitmapFactory.Options _getImageInfo(@NonNull String pathName) {
		BitmapFactory.Options bmpInfo = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the decode fills in only the dimension fields and returns
		// no bitmap.
		bmpInfo.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, bmpInfo);
		return bmpInfo;
	}


	@AnyThread
	@NonNull
	private static BitmapFactory.Options _getImageInfo(@NonNull byte[] bytes) {
		BitmapFactory.Options bmpInfo = new BitmapFactory.Options();
		bmpInfo.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bmpInfo);
		return bmpInfo;
	}


	public static Intent getItemsShareIntent(Context context, List<? extends SearchGalleryAdapter.Item> items) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		setIntentItems(intent, context, items);
		return intent;
	}

	public static void setIntentItems(Intent intent, Context context, List<? extends SearchGalleryAdapter.Item> items) {
		// One item uses ACTION_SEND with a single Uri; any other count, including zero, uses
		// ACTION_SEND_MULTIPLE with a list. Items whose file cannot be obtained are logged and
		// left out, so a lone failed item leaves the intent with no stream.
		if(items.size() == 1) {
			intent.setAction(Intent.ACTION_SEND);
			SearchGalleryAdapter.Item item = items.get(0);
			try {
				intent.putExtra(Intent.EXTRA_STREAM, getItemShareUri(context, item));
			} catch(IOException e) {
				e.printStackTrace();
			}
		} else {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			ArrayList<Uri> uris = new ArrayList<>();
			for(SearchGalleryAdapter.Item item : items) {
				try {
					uris.add(getItemShareUri(context, item));
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
	}

	public static Uri getItemShareUri(Context context, SearchGalleryAdapter.Item item) throws IOException {
		File file = item.result.getImageFile(context);
		if(file == null)
			throw new IOException("Image could not be downloaded: " + item.result.getImageUrl());
		return Uri.parse("file://" + file.getAbsolutePath());
	}

	public static Bitmap loadResourceImageCached(Resources res, int drawableResId) {
		// The key is the resources hash XOR the id, so two ids of the same resources never share
		// one cache slot.
		int cacheId = res.hashCode() ^ drawableResId;
		WeakReference<Bitmap> bmpRef = _drawableCache.get(cacheId);
		Bitmap bmp;
		// It is a hit only when an entry exists and its bitmap has not yet been collected;
		// otherwise the resource is decoded again.
		if(bmpRef != null) {
			bmp = bmpRef.get();
			if(bmp != null)
				return bmp;
		}
		bmp = BitmapFactory.decodeResource(res, drawableResId);
		// A failed decode is not stored, so the next call tries again.
		if(bmp != null)
			_drawableCache.put(cacheId, new WeakReference<>(bmp));
		return bmp;
	}

}
