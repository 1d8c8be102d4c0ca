package com.calnotro.launcher.apps.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.calnotro.launcher.apps.MainActivity;
import com.solvelin.appsupport.components.GalleryView;
import com.zalvotec.ImageSearchActivity.R;
import com.zalvotec.ImageSearchActivity.widgets.SearchGalleryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start under Robolectric, which stands in for the device: over the stand-ins of Host (images
 * of -Dimages, default stubs/images) it starts the app's MainActivity, optionally searches -Dquery
 * with -Dprovider, prints what the gallery shows and the toasts, and writes target/screenshot.png.
 * Run: mvn -q test -Dtest=StartApp [-Dquery=cat -Dprovider=flickr]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	static Toast lastToast;


	@Test
	public void start() throws Exception
	{
		try (Host host = new Host(new File(System.getProperty("images", "stubs/images"))))
		{
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			GalleryView gallery = activity.findViewById(R.id.gallery);
			waitForGallery(gallery);
			String query = System.getProperty("query"), provider = System.getProperty("provider", "flickr");
			if (query != null)
			{
				activity.fragContent.setActiveSearchProvider(provider, true);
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
	}


	/** Waits until no gallery item is pending or loading (20 s at most), printing each new toast. */
	static void waitForGallery(final GalleryView gallery) throws InterruptedException
	{
		Host.waitUntil(() -> {
			if (ShadowToast.getLatestToast() != lastToast)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			lastToast = ShadowToast.getLatestToast();
			boolean busy = gallery.getAdapter().getCount() == 0;
			for (int i = 0; i < gallery.getAdapter().getCount(); i++)
			{
				SearchGalleryAdapter.Item.Status status = ((SearchGalleryAdapter.Item) gallery.getAdapter().getItem(i)).status;
				busy |= status == SearchGalleryAdapter.Item.Status.PENDING || status == SearchGalleryAdapter.Item.Status.LOADING;
			}
			return !busy;
		}, 20000);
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
