/*
 * Static utilities for the launcher: converting dp to pixels, deriving a tile background colour
 * from a view's icon, slicing strings, fetching a URL's body as text over HTTP, opening store or
 * web links, and querying orientation, threads and packages. Tile colouring runs from setTileColor
 * through getTileColorFromView, which gets a bitmap according to the view's type, to
 * getTileColorFromBitmap, which picks a dominant hue and turns it into a colour through
 * getTileColorForHue. Placing an icon and reading it back agree on the compound drawable slot:
 * left in landscape, top otherwise. Nothing here keeps state.
 */
package com.calnotro.launcher.apps.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solvelin.appsupport.helper.DH;
import com.solvelin.appsupport.helper.IS;
import com.calnotro.launcher.apps.FastBitmapDrawable;
import com.calnotro.launcher.apps.FolderIcon;
import com.calnotro.launcher.apps.Launcher;
import com.calnotro.launcher.apps.LauncherAppWidgetHostView;
import com.zalvotec.debug.D;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Helper
{
	/**
	 * Sent as the User-Agent header by the GET fetch; the POST fetch sets none.
	 */
	public static final String USER_AGENT = "Mozilla/5.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; GTB7.4; InfoPath.2; SV1; .NET CLR 3.3.69573; WOW64; en-US)";

	/**
	 * Multiplies by display density and rounds to the nearest pixel: at density 2.0, 1.25 dp gives
	 * 3 px.
	 */
	public static int px (Context context, float dp)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return Math.round(scale * dp);
	}

	/**
	 * The colour is always computed and returned, but it is applied only for screen indexes above
	 * 0; on other screens the background is cleared.
	 */
	public static int setTileColor (int screen, View v)
	{
		int color = Helper.getTileColorFromView(v);

		if (screen > 0)
			Helper.setTileColor(v, color);
		else
			Helper.setTileColor(v, Launcher.COLOR_NOT_SET);

		return color;
	}

	/**
	 * COLOR_NOT_SET clears the background instead of painting it, and folder icons are always
	 * cleared.
	 */
	public static void setTileColor (View v, int color)
	{
		if (v instanceof FolderIcon)
			color = Launcher.COLOR_NOT_SET;

		if (color != Launcher.COLOR_NOT_SET)
			v.setBackgroundColor(color);
		else
			v.setBackground(null);
	}

	/**
	 * Unsupported view types are logged and get plain blue.
	 */
	public static int getTileColorFromView(View v)
	{
		int color;

		if (v instanceof TextView)
			color = getTileColorFromTextView((TextView)v);
		else if (v instanceof LauncherAppWidgetHostView)
			color = getTileColorFromWidgetViewIcon((LauncherAppWidgetHostView)v);
		else if (v instanceof FolderIcon)
			color = getTileColorFromFolderIcon((FolderIcon)v);
		else
		{
			D.w("NOT SUPPORTED: v=" + v);
			color = Color.BLUE;
		}

		return color;
	}

	/**
	 * Renders the widget offscreen to read its pixels, then drops the drawing cache.
	 */
	public static int getTileColorFromWidgetViewIcon(LauncherAppWidgetHostView lawhv)
	{
		int color = getTileColorFromBitmap(getBitmap(lawhv));
		lawhv.destroyDrawingCache();

		return color;
	}

	public static int getTileColorFromTextView(TextView tv)
	{
		Drawable[] ds = tv.getCompoundDrawables();
		// The index follows getCompoundDrawables order: left, top, right, bottom.
		Drawable d = ds[getCompoundIndex(tv)];
		return getTileColorFromBitmap(getBitmap(d));
	}

	public static int getTileColorFromDrawable(Drawable d)
	{
		return getTileColorFromBitmap(getBitmap(d));
	}

	/**
	 * Returns the first slot that holds a drawable. When all slots are empty it falls back to the
	 * orientation default, 0 (left) in landscape and 1 (top) otherwise, which matches setIcon.
	 */
	public static int getCompoundIndex(View v)
	{
		if (v instanceof TextView)
		{
			TextView tv = (TextView)v;
			Drawable[] drawables = tv.getCompoundDrawables();
			for (int i = 0; i < drawables.length; i++)
				if (drawables[i] != null)
					return i;
		}
		return getCompoundIndex(v.getContext());
	}

	public static int getCompoundIndex(Context ct)
	{
		return isLandscape(ct) ? 0 : 1;
	}

	/**
	 * An empty folder yields COLOR_NOT_SET; otherwise the colour comes from the first item in
	 * reading order, which must be a TextView.
	 */
	public static int getTileColorFromFolderIcon(FolderIcon fi)
	{
		ArrayList<View> items = fi.getFolder().getItemsInReadingOrder(false);

		int color;
		if (items.size() == 0)
			color = Launcher.COLOR_NOT_SET;
		else
		{
			TextView tv = (TextView)items.get(0);
			color = getTileColorFromTextView(tv);
		}

		return color;
	}

	/**
	 * Builds a hue histogram of twelve 30-degree bins. Only pixels with saturation above 0.1 and
	 * value above 0.3 count, and each is weighted by its saturation. The heaviest bin wins, and a
	 * tie goes to the lower bin.
	 */
	public static int getTileColorFromBitmap(Bitmap bmp)
	{
		if (bmp == null)
			throw new IllegalArgumentException("invalid bmp=" + bmp);

		float hue = 0, sat, val;
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);

		float[] hsvBuffer = new float[3];

		boolean foundHue = false;
		int i, hueSections, hueSectionLength;
		float max, sectionHue[];
		float sectionCount[];

		hueSections = 12;
		hueSectionLength = 360 / hueSections;
		sectionCount = new float[hueSections];
		sectionHue = new float[hueSections];

		for (int pixel : pixels)
		{
			Color.colorToHSV(pixel, hsvBuffer);
			hue = hsvBuffer[0];
			sat = hsvBuffer[1];
			val = hsvBuffer[2];

			if (sat > 0.1f && val > 0.3f)
			{
				foundHue = true;
				i = (int)hue / hueSectionLength;
				// Keeps the last qualifying hue seen in the bin, which stands for the whole bin if
				// that bin wins.
				sectionHue[i] = hue;
				sectionCount[i] += sat;
			}
		}

		// With no colourful pixel at all, as in a grey icon, the hue is chosen at random.
		if (foundHue)
		{
			max = -1;
			for (i = 0; i < hueSections; i++)
				if (sectionCount[i] > max)
				{
					max = sectionCount[i];
					hue = sectionHue[i];
				}
		}
		else
			hue = (int)(360.0 * Math.random());

		// snap the hue to the middle of one of 36 finer sections
		hueSections = 36;
		hueSectionLength = 360 / hueSections;
		// For example, a winning hue of 47.3 falls in bin 4 and becomes 45, the middle of the 40
		// to 50 range.
		i = (int)hue / hueSectionLength;
		hue = hueSectionLength * (0.5f + i);

		return getTileColorForHue((int)hue);
	}

	/**
	 * BitmapDrawable and FastBitmapDrawable hand back their own bitmap. Any other drawable is
	 * drawn into a new bitmap of its intrinsic size, which also resets the drawable's bounds.
	 * createBitmap throws when that size is not positive, as with drawables that report -1.
	 */
	public static Bitmap getBitmap(Drawable drawable)
	{
		if (drawable == null)
			throw new IllegalArgumentException("invalid drawable=" + drawable);

		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable)
		{
			bitmap = ((BitmapDrawable)drawable).getBitmap();
		}
		else if (drawable instanceof FastBitmapDrawable)
		{
			bitmap = ((FastBitmapDrawable)drawable).getBitmap();
		}
		else
		{
			bitmap = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public static Bitmap getBitmap(LauncherAppWidgetHostView lawhv)
	{
		if (lawhv == null)
			throw new IllegalArgumentException("invalid drawable=" + lawhv);
		// Measuring with UNSPECIFIED lets the widget report its natural size. Layout must follow
		// before draw, or the view would draw at zero size.
		int unspecifiedMeasure = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		lawhv.measure(unspecifiedMeasure, unspecifiedMeasure);

		int w = lawhv.getMeasuredWidth();
		int h = lawhv.getMeasuredHeight();
		D.w("w=" + w);
		D.w("h=" + h);
		lawhv.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		lawhv.draw(canvas);
		return bitmap;
	}

	/**
	 * Every bitmap-derived tile colour comes through here, with both extra arguments fixed at 0.6.
	 */
	public static int getTileColorForHue(int hue)
	{
		return DH.getColorForHue(hue, 0.6f, 0.6f);
	}

	/**
	 * A read failure is printed and turned into null.
	 */
	public static String getStringFromInputStream(InputStream is)
	{
		String out;
		try
		{
			out = IS.getStringFromStream(is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			out = null;
		}
		return out;
	}

	/**
	 * Splits at the first occurrence of the separator: for "a=b=c" and "=", subStringAfter gives
	 * "b=c" and subStringBefore gives "a". A null source or a missing separator gives null.
	 */
	public static String subStringAfter(String source, String separator)
	{
		String out = null;
		if (source != null)
		{
			int pos = source.indexOf(separator);
			if (pos > -1)
				out = source.substring(pos + separator.length());
		}
		return out;
	}

	public static String subStringBefore(String source, String separator)
	{
		String out = null;
		if (source != null)
		{
			int pos = source.indexOf(separator);
			if (pos > -1)
				out = source.substring(0, pos);
		}
		return out;
	}

	public static String getStringFromUrlGET(String urlPath, String urlParameters)
	{
		// Joins the two parts with "?" exactly as given; nothing is encoded here.
		return getStringFromUrlGET(urlPath + "?" + urlParameters);
	}

	/**
	 * Returns the body, or null on any failure. An HTTP 404 shows up as FileNotFoundException from
	 * getInputStream and is logged as such. The finally block closes the stream and disconnects
	 * even after the body has been returned.
	 */
	public static String getStringFromUrlGET(String urlPath)
	{
		D.w("urlPath=" + urlPath);
		HttpURLConnection urlConnection = null;
		InputStream is = null;

		try
		{
			URL url = new URL(urlPath);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestProperty("User-Agent", USER_AGENT);
			urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			is = urlConnection.getInputStream();

			return getStringFromInputStream(is);
		}
		catch (FileNotFoundException e)
		{
			D.e("404 Not found: " + urlPath);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		return null;
	}

	public static String getStringFromUrlPOST(String urlPath, String urlParameters)
	{
		D.w("urlParameters=#" + urlParameters + "#");
		HttpURLConnection conn = null;
		try
		{
			// Prefixing "" turns null parameters into the text "null"; the bytes use the platform
			// default charset.
			byte[] postData = ("" + urlParameters).getBytes();

			URL url = new URL(urlPath);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
			conn.setUseCaches(false);
			conn.setDoInput(true);

			OutputStream out = conn.getOutputStream();
			out.write(postData);
			out.close();

			// An error status makes getInputStream throw, so the method then returns null.
			int responseCode = conn.getResponseCode();
			D.w("responseCode=" + responseCode);

			InputStream is = new BufferedInputStream(conn.getInputStream());

			D.w("is=" + is);
			return getStringFromInputStream(is);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (conn != null)
				conn.disconnect();
		}

		return null;
	}

	/**
	 * The market scheme is tried first. If starting it throws, usually because nothing handles it,
	 * the web store page is opened instead.
	 */
	public static void launchMarketUrl(Context context, String applicationPackageName)
	{
		try
		{
			launchUrl(context, "market://details?id=" + applicationPackageName);
		}
		catch (Throwable e)
		{
			launchUrl(context, "https://play.google.com/store/apps/details?id=" + applicationPackageName);
		}
	}

	public static void launchUrl(Context context, String url)
	{
		context.startActivity(getUrlIntent(url));
	}

	@SuppressWarnings("deprecation")
	public static Intent getUrlIntent(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a non-Activity context start the intent; NO_HISTORY keeps the page off the
		// back stack.
		intent.addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return intent;
	}

	public static boolean isLandscape(Context ct)
	{
		return ct.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	@SuppressWarnings("deprecation")
	public static void setIcon(TextView tv, FastBitmapDrawable bfd)
	{
		boolean isLand = isLandscape(tv.getContext());
		// Landscape puts the icon on the left and portrait on top, the same slots getCompoundIndex
		// falls back to.
		tv.setCompoundDrawablesWithIntrinsicBounds(isLand ? bfd : null, isLand ? null : bfd, null, null);
	}

	public static boolean isUiThread()
	{
		// A thread without a Looper gets null from myLooper, so it reports false.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Probes for a broadcast receiver component. If the lookup throws, it retries once under the
	 * canonical package name, and it reports false when that lookup throws too.
	 */
	public static boolean isAppInstalled(PackageManager packageManager, String packageName, String className)
	{
		ComponentName cn = new ComponentName(packageName, className);
		try
		{
			packageManager.getReceiverInfo(cn, 0);
			return true;
		}
		catch (Exception e)
		{
			// try with canonical packageName
			String[] packages = packageManager.currentToCanonicalPackageNames(new String[] {packageName});
			cn = new ComponentName(packages[0], className);
			try
			{
				packageManager.getReceiverInfo(cn, 0);
				return true;
			}
			catch (Exception ee)
			{
				return false;
			}
		}
	}

	public static String getCurrentLauncherPackageName(Context ct)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// When no default home app is chosen, resolveActivity may return the system chooser, so
		// the name is not necessarily a launcher's.
		ResolveInfo resolveInfo = ct.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String currentHomePackage = resolveInfo.activityInfo.packageName;
		return currentHomePackage;
	}

	public static CharSequence hyphanate(CharSequence text)
	{
		return hyphanate(text, "" + (char)8203);
	}

	public static CharSequence hyphanate(CharSequence text, String sep)
	{
		try
		{
			// Inserts the separator at camel-case humps that have two characters on each side, so
			// "SmartPhone" becomes "Smart", separator, "Phone".
			text = Pattern.compile("(..[a-z])([A-Z]..)").matcher(text).replaceAll("$1" + sep + "$2");
			// Then inserts it at every position with three non-space, non-separator characters on
			// each side, so "Launcher" splits into "Lau", "n", "c" and "her". Separators added in
			// the first step act as word boundaries here. If a pattern fails, the text is returned
			// as far as it got.
			text = Pattern.compile("(?<=[^\\s" + sep + "][^\\s" + sep + "][^\\s" + sep + "])(?=[^\\s" + sep + "][^\\s" + sep + "][^\\s" + sep + "])").matcher(text).replaceAll(sep);
		}
		catch (Throwable e)
		{
			D.e("Error hyphanating: '" + text + "'");
			e.printStackTrace();
		}
		return text;
	}

}
