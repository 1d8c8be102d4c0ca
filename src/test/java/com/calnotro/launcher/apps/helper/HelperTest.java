/*
 * Tests the static helpers in Helper and ParcelableUtil under Robolectric with native graphics, so
 * bitmap pixels and colours are real. Tile colours are derived from icons, folders, widgets and
 * raw bitmaps. URL fetches run against a local HTTP server, and launches are read back from the
 * shadow application's started activities. Text hyphenation and Parcel round-trips are checked as
 * well.
 */
package com.calnotro.launcher.apps.helper;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnotro.launcher.apps.FastBitmapDrawable;
import com.calnotro.launcher.apps.FolderIcon;
import com.calnotro.launcher.apps.Launcher;
import com.calnotro.launcher.apps.LauncherAppWidgetHostView;
import com.calnotro.launcher.apps.widgets.clock.ClockAppWidgetProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a bitmap one pixel high with one ARGB_8888 pixel per colour given, so the tests
	 * control exactly which colours the tile-colour code samples.
	 */
	private static Bitmap bitmap(int... colors)
	{
		return Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Expected tile colour for a hue, with saturation and value both fixed at 0.6. The tests
	 * expect a source hue to map to the middle of its ten-degree band: red at 0 gives 5, green at
	 * 120 gives 125, a hue of 71 gives 75.
	 */
	private static int tile(int hue)
	{
		return Color.HSVToColor(new float[] {hue, 0.6f, 0.6f});
	}

	/**
	 * A text view whose icon is a two-pixel bitmap of one colour, laid out ten pixels tall at the
	 * given top, so folder tests can order icons vertically.
	 */
	private TextView icon(int color, int top)
	{
		TextView tv = new TextView(app);
		Helper.setIcon(tv, new FastBitmapDrawable(bitmap(color, color)));
		tv.layout(0, top, 10, top + 10);
		return tv;
	}

	@Test
	public void tileColourFromIconFolderAndWidget()
	{
		// setTileColor with 1 returns the tile colour and sets it as a ColorDrawable background;
		// with 0 it is expected to clear the background.
		TextView tv = icon(Color.RED, 0);
		assertEquals(tile(5), Helper.setTileColor(1, tv));
		assertEquals(tile(5), ((ColorDrawable)tv.getBackground()).getColor());
		Helper.setTileColor(0, tv);
		assertNull(tv.getBackground());

		// The colour is also read from a left compound drawable when no top icon is set.
		TextView left = new TextView(app);
		left.setCompoundDrawables(new BitmapDrawable(app.getResources(), bitmap(Color.GREEN)), null, null, null);
		assertEquals(tile(125), Helper.getTileColorFromView(left));

		// An empty folder gives COLOR_NOT_SET. With a blue icon at top 20 and a green one at top
		// 0, the green (upper) icon decides the colour, and setTileColor leaves the folder's own
		// background unset.
		FolderIcon folder = new FolderIcon(app);
		assertEquals(Launcher.COLOR_NOT_SET, Helper.getTileColorFromView(folder));
		folder.getFolder().addView(icon(Color.BLUE, 20));
		folder.getFolder().addView(icon(Color.GREEN, 0));
		assertEquals(tile(125), Helper.setTileColor(1, folder));
		assertNull(folder.getBackground());

		// For a widget host view, the colour comes from its content: orange 0xFF8000, hue about
		// 30, gives tile(35).
		LauncherAppWidgetHostView widget = new LauncherAppWidgetHostView(app);
		View content = new View(app);
		content.setBackgroundColor(0xFFFF8000);
		widget.addView(content, new ViewGroup.LayoutParams(8, 8));
		assertEquals(tile(35), Helper.getTileColorFromView(widget));

		// A plain view with no icon yields opaque blue.
		assertEquals(0xFF0000FF, Helper.getTileColorFromView(new View(app)));
	}

	@Test
	public void tileColourFromBitmapRules()
	{
		// Three grey and two dark pixels outnumber one yellow pixel, yet the expected result
		// follows yellow's hue (60, giving 65), so grey and very dark pixels must not decide the
		// colour.
		int grey = 0xFF808080, dark = 0xFF400000, yellow = 0xFFFFFF00;
		assertEquals(tile(65), Helper.getTileColorFromBitmap(bitmap(grey, grey, grey, dark, dark, yellow)));

		// Three pale (saturation 0.2) blue pixels lose to one fully saturated green pixel, giving
		// tile(125).
		int paleBlue = Color.HSVToColor(new float[] {240, 0.2f, 1f});
		assertEquals(tile(125), Helper.getTileColorFromBitmap(bitmap(paleBlue, paleBlue, paleBlue, Color.GREEN)));

		assertEquals(tile(75), Helper.getTileColorFromBitmap(bitmap(Color.HSVToColor(new float[] {71, 1f, 1f}))));

		// With only grey, white and black there is no usable hue, so just saturation, value and
		// the band-middle hue (ending in 5) are checked.
		float[] hsv = new float[3];
		Color.colorToHSV(Helper.getTileColorFromBitmap(bitmap(grey, Color.WHITE, Color.BLACK)), hsv);
		assertEquals(0.6f, hsv[1], 0.01f);
		assertEquals(0.6f, hsv[2], 0.01f);
		assertEquals(5, hsv[0] % 10, 0.5f);

		assertThrows(IllegalArgumentException.class, () -> Helper.getTileColorFromBitmap(null));
	}

	@Test
	public void urlGetAndPost() throws Exception
	{
		// Port 0 lets the system pick a free port. The /echo handler replies with method, raw
		// query and request body joined by spaces, so each reply shows how Helper built the
		// request.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody())
			{
				in.transferTo(body);
			}
			byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody())
			{
				os.write(out);
			}
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// GET appends the query to the URL and sends no body, hence the trailing space; POST
			// has no query ("null") and sends the string as the body unchanged.
			assertEquals("GET q=red%20cat&n=2 ", Helper.getStringFromUrlGET(base + "/echo", "q=red%20cat&n=2"));
			assertEquals("POST null a=1&b=%C3%A9", Helper.getStringFromUrlPOST(base + "/echo", "a=1&b=%C3%A9"));
			// An unknown path gets a non-200 reply and a malformed URL fails to open; both are
			// expected to return null rather than throw.
			assertNull(Helper.getStringFromUrlGET(base + "/missing"));
			assertNull(Helper.getStringFromUrlPOST(base + "/missing", "a=1"));
			assertNull(Helper.getStringFromUrlGET("no url"));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void launchIntentsAndPackageChecks()
	{
		// The view intent must carry the URL with new-task, no-history and clear-when-task-reset
		// flags.
		Helper.launchUrl(app, "http://127.0.0.1/page");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/page", view.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET, view.getFlags());

		// Without activity checks the market: URI is started as is.
		Helper.launchMarketUrl(app, "com.example.fake");
		assertEquals("market://details?id=com.example.fake", shadowOf(app).getNextStartedActivity().getDataString());

		// With checkActivities(true) only the registered browser resolves the https Play Store
		// link, so launchMarketUrl is expected to fall back to that web URL.
		String web = "https://play.google.com/store/apps/details?id=com.example.fake";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(app).checkActivities(true);
		Helper.launchMarketUrl(app, "com.example.fake");
		assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());

		PackageManager pm = app.getPackageManager();
		// The app itself, with its clock widget provider class, counts as installed; an unknown
		// package does not.
		assertTrue(Helper.isAppInstalled(pm, app.getPackageName(), ClockAppWidgetProvider.class.getName()));
		assertFalse(Helper.isAppInstalled(pm, "com.example.fake", ClockAppWidgetProvider.class.getName()));
		assertEquals(app.getPackageName(), Helper.getCurrentLauncherPackageName(app));
	}

	@Test
	public void hyphenateAndParcel()
	{
		// An explicit separator is inserted at the break points; with no separator argument the
		// default is a zero-width space (U+200B).
		assertEquals("Hello-World", Helper.hyphanate("HelloWorld", "-").toString());
		assertEquals("abc-d-e-fgh ab", Helper.hyphanate("abcdefgh ab", "-").toString());
		assertEquals("abc\u200Bdef", Helper.hyphanate("abcdef").toString());

		// marshall and unmarshall with a CREATOR must round-trip a Rect. The plain unmarshall
		// returns a Parcel read from the start, so its first int is left (1). Null input gives
		// null both ways.
		Rect r = new Rect(1, 2, 3, 4);
		byte[] bytes = ParcelableUtil.marshall(r);
		assertEquals(r, ParcelableUtil.unmarshall(bytes, Rect.CREATOR));
		assertEquals(1, ParcelableUtil.unmarshall(bytes).readInt());
		assertNull(ParcelableUtil.marshall(null));
		assertNull(ParcelableUtil.unmarshall(null, Rect.CREATOR));
	}
}
