package com.calnotro.launcher.apps.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for Android's MediaStore images provider (authority "media"), which Robolectric does not have: an in-memory
 * SQLite table of the image files of a folder (_id, title = file name without extension, _data = path, width and
 * height read from the file, datetaken = last modified). It answers projection, selection with arguments and sort order
 * as SQLite does; delete removes the rows and their files; thumbnail queries answer empty, so the code makes its own.
 * Set {@link #folder}, then Robolectric.setupContentProvider(MediaStoreProvider.class, "media"); shutdown() closes the
 * database.
 */
public class MediaStoreProvider extends ContentProvider
{
	/** The folder whose image files the provider lists; set before the provider is created. */
	public static File folder;

	SQLiteDatabase db;


	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, _data TEXT, width INTEGER, height INTEGER, datetaken INTEGER)");
		try
		{
			for (ImageFile image : ImageFile.list(folder))
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, image.title);
				values.put(MediaStore.Images.Media.DATA, image.file.getAbsolutePath());
				values.put(MediaStore.Images.Media.WIDTH, image.width);
				values.put(MediaStore.Images.Media.HEIGHT, image.height);
				values.put(MediaStore.Images.Media.DATE_TAKEN, image.file.lastModified());
				db.insert("images", null, values);
			}
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		return true;
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (uri.getPath().endsWith("/images/thumbnails"))
			return new MatrixCursor(projection);
		return db.query("images", projection, selection, selectionArgs, null, null, sortOrder);
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		try (Cursor cursor = db.query("images", new String[] {MediaStore.Images.Media.DATA}, selection, selectionArgs, null, null, null))
		{
			while (cursor.moveToNext())
				new File(cursor.getString(0)).delete();
		}
		return db.delete("images", selection, selectionArgs);
	}


	@Override
	public String getType(Uri uri)
	{
		return null;
	}


	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException("The app inserts no media");
	}


	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException("The app updates no media");
	}


	@Override
	public void shutdown()
	{
		db.close();
	}
}
