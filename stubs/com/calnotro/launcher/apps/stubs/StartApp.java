package com.calnotro.launcher.apps.stubs;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import org.robolectric.shadows.ShadowToast;

import com.calnotro.launcher.apps.MainActivity;
import com.solvelin.appsupport.components.GalleryView;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start: Robolectric stands in for the device. It grants the storage
 * permission, registers the MediaStore and image-search stand-ins over a copy of a folder of
 * images (-Dimages, default stubs/images), starts the app's MainActivity, optionally searches
 * -Dquery with -Dprovider, prints what the gallery shows and writes target/screenshot.png.
 * Run: mvn -q test -Dtest=StartApp [-Dquery=cat -Dprovider=flickr]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// The native graphics runtime sets up its JNI class references on first decode; done here on the test thread,
		// because on a background thread it can't find them and aborts.
		android.graphics.BitmapFactory.decodeFile("stubs/images/red_cat.png");
		File folder = Files.createTempDirectory("images").toFile();
		for (File image : new File(System.getProperty("images", "stubs/images")).listFiles())
			Files.copy(image.toPath(), new File(folder, image.getName()).toPath());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreProvider.folder = folder;
		MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ImageSearchServer server = new ImageSearchServer(ImageSearchServer.appKeys(RuntimeEnvironment.getApplication()));
		server.start(folder);
		server.pointSettings();
		try
		{
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			GalleryView gallery = activity.findViewById(R.id.gallery);
			waitForGallery(gallery);
			String query = System.getProperty("query");
			if (query != null)
			{
				activity.fragContent.setActiveSearchProvider(System.getProperty("provider", "flickr"), true);
				MenuItem searchItem = activity.menu.findItem(R.id.search_query);
				searchItem.expandActionView();
				((SearchView) searchItem.getActionView()).setQuery(query, true);
				waitForGallery(gallery);
			}
			System.out.println("Title: " + activity.menuToolbar.getTitle() + ", provider: " + activity.fragContent.getActiveSearchProviderName());
			ListAdapter adapter = gallery.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
			{
				SearchGalleryAdapter.Item item = (SearchGalleryAdapter.Item) adapter.getItem(i);
				System.out.println("  " + i + ": " + item.title + " [" + item.status + "]");
			}
			screenshot(activity.getWindow().getDecorView(), new File("target/screenshot.png"));
			controller.pause().stop().destroy();
		}
		finally
		{
			server.restoreSettings();
			server.stop();
			media.shutdown();
		}
	}


	static Toast lastToast;


	/** Runs the main looper until no gallery item is pending or loading, or 20 s have passed; prints each new toast. */
	static void waitForGallery(GalleryView gallery) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline)
		{
			shadowOf(android.os.Looper.getMainLooper()).idle();
			if (ShadowToast.getLatestToast() != lastToast)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			lastToast = ShadowToast.getLatestToast();
			boolean busy = gallery.getAdapter().getCount() == 0;
			for (int i = 0; i < gallery.getAdapter().getCount(); i++)
			{
				SearchGalleryAdapter.Item.Status status = ((SearchGalleryAdapter.Item) gallery.getAdapter().getItem(i)).status;
				busy |= status == SearchGalleryAdapter.Item.Status.PENDING || status == SearchGalleryAdapter.Item.Status.LOADING;
			}
			if (!busy)
				return;
			Thread.sleep(50);
		}
	}


	static void screenshot(View root, File png) throws Exception
	{
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
