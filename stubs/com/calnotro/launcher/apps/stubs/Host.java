package com.calnotro.launcher.apps.stubs;

import android.Manifest;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.zalvotec.ImageSearchActivity.search.providers.local.FilesystemPagedImageSearch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run under Robolectric, shared by the start runner and the tests: grants
 * the storage permission, registers the MediaStore stand-in and starts the image-search stand-in
 * over a copy of a folder of images (deletes remove files), and points the app's server settings
 * at it, and the file-system search at the folder; close() undoes it.
 */
public class Host implements Closeable
{
	public final File folder;
	public final ImageSearchServer server;
	public final MediaStoreProvider media;
	final String savedPathBase;


	public Host(File images) throws IOException
	{
		// The native graphics runtime sets up its JNI class references on its first decode; done here on the test
		// thread, because on a background thread it can't find them and aborts.
		BitmapFactory.decodeFile(new File(images, images.list()[0]).getPath());
		folder = Files.createTempDirectory("images").toFile();
		for (File image : images.listFiles())
			Files.copy(image.toPath(), new File(folder, image.getName()).toPath());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MediaStoreProvider.folder = folder;
		media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		server = new ImageSearchServer(ImageSearchServer.appKeys(RuntimeEnvironment.getApplication()));
		server.start(folder);
		server.pointSettings();
		savedPathBase = FilesystemPagedImageSearch.PATH_BASE;
		FilesystemPagedImageSearch.PATH_BASE = folder.getPath();
	}


	/** Runs the main looper until the condition holds or the time is up; returns whether it holds. */
	public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + millis;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > deadline)
				return false;
			Thread.sleep(20);
		}
	}


	@Override
	public void close()
	{
		FilesystemPagedImageSearch.PATH_BASE = savedPathBase;
		server.restoreSettings();
		server.stop();
		media.shutdown();
	}
}
