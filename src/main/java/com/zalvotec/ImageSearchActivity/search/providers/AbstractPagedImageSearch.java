/*
 * Base class for paged image searches. Subclasses supply getName and readNextPage. The helpers
 * here keep request parameters in a sorted map, where keys prefixed header: become HTTP headers
 * and meta: keys stay out of the URL. They also fetch a page as one string, start background tasks
 * with the fetching flag set, and pass pages to callbacks after trimming skipped results. Result
 * is the per-image type: it downloads images and thumbnails into cache directories and records
 * each finished download in PagedImageSearchHelper's process-wide URL-to-file map, so later
 * requests reuse the file.
 */
package com.zalvotec.ImageSearchActivity.search.providers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import com.solvelin.appsupport.graphics.Size;
import com.solvelin.appsupport.runnables.Function1;
import com.solvelin.appsupport.runnables.Runnable1;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;
import com.zalvotec.utils.files.FileCache;
import com.zalvotec.utils.files.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public abstract class AbstractPagedImageSearch
{
	protected static final String META_PREFIX = "meta:";
	protected static final String HEADER_PREFIX = "header:";
	/**
	 * volatile, so a task stored on one thread is seen by cancel() on another.
	 */
	protected volatile AsyncTask<Void, Void, Void> mActiveTask;
	/**
	 * A TreeMap keeps keys sorted, so buildUrl emits parameters in key order and the same
	 * parameters always give the same URL.
	 */
	protected TreeMap<String, String> mParams = new TreeMap<>();
	/**
	 * Count of leading results, across all pages, that _triggerOnResults drops before delivering.
	 */
	protected int mResultsToSkip = 0;
	protected volatile boolean mFetching = false;

	boolean mNoMoreResults = false;
	protected static final String ERROR_MSG_SSL_HANDSHAKE = "There was a certification error, this can be caused by incorrect time on the device. Please correct and try again.";


	public abstract String getName();
	public abstract void readNextPage(final Runnable1<List<Result>> onResults, final Runnable onNoMoreResults, final Runnable1<String> onError);


	/** The platform's hostname check, taken before anything here replaces the default. */
	protected static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();


	/**
	 * Changes the process-wide HTTPS defaults for every later connection. If the context cannot be
	 * built, the error is only printed and the old socket factory stays. The hostname verifier is
	 * replaced either way: it logs a host mismatch and returns whatever the platform verifier
	 * decides.
	 */
	public static void installCertificateChecks()
	{
		// Install an SSL context whose trust managers (null: the platform's own) validate
		// certificate chains
		try
		{
			final SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch (NoSuchAlgorithmException | KeyManagementException e)
		{
			e.printStackTrace();
		}
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
		{
			@Override
			public boolean verify(String urlHostName, SSLSession session)
			{
				if (!urlHostName.equalsIgnoreCase(session.getPeerHost()))
				{
					System.out.println("Warning: URL host '" + urlHostName + "' is different to SSLSession host '" + session.getPeerHost() + "'.");
				}
				return PLATFORM_HOSTNAME_VERIFIER.verify(urlHostName, session);
			}
		});
	}


	public TreeMap<String, String> getParams()
	{
		// Returns the live map, not a copy, so a caller's changes alter later URLs and headers.
		return mParams;
	}


	protected void _setParams(final Map<String, String> params)
	{
		mParams.putAll(params);
	}


	protected void _setParam(String name, String value)
	{
		mParams.put(name, value);
	}


	protected void _setParam(String name, int value)
	{
		mParams.put(name, String.valueOf(value));
	}


	/**
	 * A value already present is kept, so parameters set explicitly earlier win over defaults.
	 */
	protected void _setParamDefault(String name, String value)
	{
		if (!mParams.containsKey(name))
			mParams.put(name, value);
	}


	protected void _setParamDefault(String name, int value)
	{
		if (!mParams.containsKey(name))
			mParams.put(name, String.valueOf(value));
	}


	protected int getIntParam(String param, int defaultValue)
	{
		return getIntParamInc(param, 0, defaultValue);
	}


	/**
	 * Parses the stored value and adds addValue. An absent or non-numeric value returns
	 * defaultValue without the increment. E.g. start="10" with addValue 8 gives 18, while
	 * start="abc" with default 1 gives 1.
	 */
	protected int getIntParamInc(String param, int addValue, int defaultValue)
	{
		try
		{
			if (mParams.containsKey(param))
				defaultValue = Integer.parseInt(mParams.get(param)) + addValue;
		}
		catch (final NumberFormatException e)
		{
		}
		return defaultValue;
	}


	protected String buildUrl(String urlBase)
	{
		final StringBuffer urlSb = new StringBuffer(urlBase);
		String sep = urlBase.indexOf('?') == -1 ? "?" :
				urlBase.endsWith("?") || urlBase.endsWith("&") ? "" :
						"&";
		for (final Map.Entry<String, String> entry : mParams.entrySet())
		{
			// Keys are appended as they are; only values are encoded.
			if (!entry.getKey().startsWith(HEADER_PREFIX) &&
					!entry.getKey().startsWith(META_PREFIX) &&
					entry.getValue() != null)
			{
				urlSb
						.append(sep)
						.append(entry.getKey())
						.append('=')
						.append(_urlEncode(entry.getValue()));
				sep = "&";
			}
		}
		return urlSb.toString();
	}


	protected String fetch(final String urlBase) throws MalformedURLException, IOException
	{
		final String url = buildUrl(urlBase);
		D.v("Requesting image-search page: " + url);
		final URLConnection connection = new URL(url)
				.openConnection();
		// Each header: entry becomes a request header named by the rest of the key, e.g.
		// header:User-Agent sets User-Agent.
		for (final Map.Entry<String, String> entry : mParams.entrySet())
		{
			if (entry.getKey().startsWith(HEADER_PREFIX))
				connection.setRequestProperty(entry.getKey().substring(HEADER_PREFIX.length()), entry.getValue());
		}

		// This per-connection verifier holds fetch to the platform check, whatever
		// installCertificateChecks set as the default.
		if (connection instanceof HttpsURLConnection)
		{
			((HttpsURLConnection)connection).setHostnameVerifier(PLATFORM_HOSTNAME_VERIFIER);
		}

		String contents = null;
		final Scanner reader = new Scanner(connection.getInputStream());
		// \A matches only at the start of input, so the whole body is one token; an empty body
		// leaves contents null.
		reader.useDelimiter("\\A");
		if (reader.hasNext())
			contents = reader.next();
		reader.close();
		return contents;
	}


	/**
	 * URLEncoder turns spaces into '+' and escapes reserved characters. Commas are put back, so
	 * comma-separated lists stay literal.
	 */
	protected String _urlEncode(final String value)
	{
		String s;
		try
		{
			s = URLEncoder
					.encode(value, "UTF-8") // keep 'UTF-8', do not change from here
					.replace("%2C", ","); // do not encode commas
			;
		}
		catch (final UnsupportedEncodingException e)
		{
			s = value;
		}
		return s;
	}


	public void setSkipResults(final int resultsToSkip)
	{
		mResultsToSkip = resultsToSkip;
	}


	public void cancel()
	{
		// cancel(true) may interrupt the running task. The flag is cleared at once, not when the
		// task ends.
		if (mActiveTask != null && !mActiveTask.isCancelled())
			mActiveTask.cancel(true);
		mFetching = false;
	}


	public boolean isFetching()
	{
		return mFetching;
	}


	protected AsyncTask<Void, Void, Void> executeTask(final AsyncTask<Void, Void, Void> task)
	{
		// Set before the task starts, since its finally block clears it
		mFetching = true;
		// From Honeycomb on, AsyncTask.execute runs tasks one after another on a serial executor.
		// The thread pool lets several fetches run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			_runTaskHoneycomb(task);
		else
			task.execute((Void[])null);
		return task;
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void _runTaskHoneycomb(final AsyncTask<Void, Void, Void> task)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
	}


	public int getConcurrentFetchLimit(final int preferredLimit)
	{
		return preferredLimit;
	}


	/**
	 * resultsOffset is the index of the page's first result in the whole result stream. With
	 * mResultsToSkip 25, a 10-result page at offset 0 is delivered empty, one at offset 20 yields
	 * its results 5..9, and one at offset 30 is delivered whole. A page ending exactly at 25 gives
	 * an empty sublist.
	 */
	protected void _triggerOnResults(final Runnable1<List<Result>> onResults, final List<Result> results, final int resultsOffset)
	{
		if (onResults != null)
		{
			if (resultsOffset >= mResultsToSkip)
			{
				onResults.run(results);
			}
			else if (results.size() + resultsOffset < mResultsToSkip)
				onResults.run(new ArrayList<Result>()); // the whole page lies within the skipped range: an empty page
			else
				onResults.run(results.subList(mResultsToSkip - resultsOffset, results.size()));
		}
	}


	protected void _triggerOnNoMoreResults(final Runnable onNoMoreResults, final boolean hasNoMoreResults)
	{
		// The flag is recorded only when a callback is given, so a null onNoMoreResults leaves
		// hasNoMoreResults false.
		if (onNoMoreResults != null && hasNoMoreResults)
		{
			mNoMoreResults = true;
			onNoMoreResults.run();
		}
	}


	protected void _triggerOnError(final Runnable1<String> onError, final String errorMsg)
	{
		// The callback runs before the analytics event; a null message sends neither.
		if (onError != null && errorMsg != null)
		{
			onError.run(errorMsg);
			A.sendDebugEvent("paged image search '" + getName() + "' error", errorMsg);
		}
	}


	public boolean hasNoMoreResults()
	{
		return mNoMoreResults;
	}


// === filtering ===

	protected Function1<Boolean, Result> resultsFilter;


	public void setResultsFilter(Function1<Boolean, Result> resultsFilter)
	{
		this.resultsFilter = resultsFilter;
	}


	/**
	 * No filter, or a filter returning null, counts as valid.
	 */
	protected boolean isValidResult(Result result)
	{
		boolean valid = true;
		if (resultsFilter != null)
		{
			Boolean res = resultsFilter.run(result);
			if (res != null)
				valid = res;
		}
		return valid;
	}


// === inner classes ===

	public static abstract class Result implements Serializable
	{
		private static final long serialVersionUID = -9058469775216538286L;
		/**
		 * Shared by every Result. getImageFile and getThumbFile use them as cache directories, so
		 * they must be set before downloading.
		 */
		public static String imagesDirPath = null, thumbnailsDirPath = null;
		protected File lastThumbFile;


		/**
		 * Streams the thumbnail URL straight into a bitmap without the file cache. Undecodable
		 * data and running out of memory both give null, and the stream is closed either way.
		 */
		public Bitmap getThumb(Size idealSize, boolean crop) throws MalformedURLException, IOException
		{
			InputStream is = new URL(getThumbUrl(idealSize, crop)).openStream();
			Bitmap bitmap;
			try
			{
				bitmap = BitmapFactory.decodeStream(is);
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				bitmap = null;
			}
			finally
			{
				is.close();
			}
			return bitmap;
		}


		/**
		 * The first pass reads only the dimensions, and -1 means the file could not be decoded.
		 * The sample factor is the larger side ratio rounded up: 3000x2000 against 800x800 gives
		 * max(3.75, 2.5), so 4, and a 750x500 bitmap. BitmapFactory rounds factors that are not
		 * powers of two down.
		 */
		public Bitmap loadFileThumb(String filepath, Size idealSize)
		{
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, bounds);
			Bitmap sampled;
			if (bounds.outWidth == -1 || bounds.outHeight == -1)
				sampled = null;
			else
			{
				float idealSampleSize =
						Math.max((float)bounds.outWidth / idealSize.width,
								(float)bounds.outHeight / idealSize.height);
				final BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = (int)Math.ceil(idealSampleSize);
				sampled = BitmapFactory.decodeFile(filepath, opts);
			}
			return sampled;
		}


		public abstract String getImageUrl();


		public abstract String getThumbUrl(Size idealSize, boolean crop);


		public abstract String getContextUrl();


		public abstract String getTitle();


		public abstract int getWidth();


		public abstract int getHeight();


		public boolean isLocal()
		{
			return false;
		}


		/**
		 * Returns the cached file if it still exists. Otherwise it downloads to cacheDirPath under
		 * a name built from the URL hash and file part, then records it. Returns null for HTTP
		 * responses outside 2xx or with a non-image content type; non-HTTP URLs are copied without
		 * these checks.
		 */
		protected File getFile(final Context context, final URL downloadUrl, final String cacheDirPath) throws MalformedURLException, IOException
		{
			File imageFile = PagedImageSearchHelper.getCachedDownload(downloadUrl);
			if (imageFile == null)
			{
				final FileCache fileCache = new FileCache(context, cacheDirPath);
				imageFile = fileCache.getFile("download" + Integer.toHexString(downloadUrl.hashCode()) + "_" + FilenameUtils.toFileSystemSafeName(downloadUrl.getFile()));

				// Resets the process-wide HTTPS defaults before each download.
				AbstractPagedImageSearch.installCertificateChecks();
				URLConnection conn = null;
				try
				{
					conn = downloadUrl.openConnection();
				}
				catch (IllegalArgumentException iae)
				{
					// Only an invalid percent sequence gets one retry, with every % escaped as
					// %25, e.g. 50%off.jpg becomes 50%25off.jpg. Both outcomes go to analytics,
					// and any other argument error is rethrown.
					if (iae.getMessage().matches("Invalid % sequence.*"))
					{
						URL fixedURL = new URL(downloadUrl.toString().replace("%", "%25"));
						try
						{
							conn = fixedURL.openConnection();
							A.sendDebugEvent("AbstractPagedImageSearch.getFile() invalid % sequence solved", "url=" + downloadUrl + ", fixedURL=" + fixedURL);
						}
						catch (IllegalArgumentException iae2)
						{
							A.sendDebugEvent("AbstractPagedImageSearch.getFile() invalid % sequence not solved", "iae2=" + D.getExceptionInfo(iae2) + ", url=" + downloadUrl + ", fixedURL=" + fixedURL);
							throw iae2;
						}
					}
					else
						throw iae;
				}

				if (conn instanceof HttpURLConnection)
				{
					HttpURLConnection hconn = (HttpURLConnection)conn;
					// getResponseCode below performs the request under these 30-second limits.
					hconn.setConnectTimeout(30000);
					hconn.setReadTimeout(30000);
					hconn.setInstanceFollowRedirects(true);

					if (hconn.getResponseCode() >= 200 && hconn.getResponseCode() < 300)
					{
						// Validate content-type is image.
						// Some servers still return 200 with content type text/html.
						String contentType = hconn.getContentType();
						// A missing content type passes. Otherwise the type must start with image/
						// or contain a known image extension anywhere, so text/html and
						// application/octet-stream are both rejected.
						if (contentType != null &&
								!contentType.matches("image/.*|" + // starts with "image/"
										".*(jpe?g|png|gif|w?bmp|web[mp]).*"))
						{
							A.sendDebugEvent("AbstractPagedImageSearch.Result.getFile() non-image response content-type", "contentType=" + contentType);
							return null;
						}
					}
					else
						return null;
				}
				InputStream is = null;
				OutputStream os = null;
				try
				{
					is = conn.getInputStream();
					os = new FileOutputStream(imageFile);
					_copyStream(is, os);
					// The cache entry is added only after the whole body is copied.
					PagedImageSearchHelper.putCachedDownload(downloadUrl, imageFile);
				}
				finally
				{
					if (is != null)
						is.close();
					if (os != null)
					{
						os.flush();
						os.close();
					}
				}
			}
			return imageFile;
		}


		/**
		 * Copies in 1 KB chunks until end of stream and leaves both streams open for the caller to
		 * close.
		 */
		static void _copyStream(final InputStream is, final OutputStream os) throws IOException
		{
			final byte[] bytes = new byte[1024];
			int count = 0;
			while ((count = is.read(bytes, 0, bytes.length)) != -1)
			{
				os.write(bytes, 0, count);
			}
		}


		public boolean hasCachedImageFile()
		{
			try
			{
				// A malformed image URL becomes an unchecked exception.
				return PagedImageSearchHelper.getCachedDownload(new URL(getImageUrl())) != null;
			}
			catch (MalformedURLException mue)
			{
				throw new RuntimeException(mue);
			}
		}


		public File getImageFile(Context context) throws MalformedURLException, IOException
		{
			URL url = new URL(getImageUrl());
			File cachedDownload = PagedImageSearchHelper.getCachedDownload(url);
			if (cachedDownload == null)
				cachedDownload = getFile(context, url, imagesDirPath);
			return cachedDownload;
		}


		public boolean hasCachedThumbFile()
		{
			// A thumbnail counts as cached only while the file exists and is non-empty.
			return lastThumbFile != null &&
					lastThumbFile.exists() &&
					lastThumbFile.length() > 0;
		}


		public File getCachedThumbFile()
		{
			return lastThumbFile;
		}


		public File getThumbFile(Context context, Size idealSize, boolean crop) throws MalformedURLException, IOException
		{
			URL downloadUrl = new URL(getThumbUrl(idealSize, crop));
			// lastThumbFile is overwritten even when the download returns null.
			lastThumbFile = getFile(context, downloadUrl, thumbnailsDirPath);
			return lastThumbFile;
		}
	}
}
