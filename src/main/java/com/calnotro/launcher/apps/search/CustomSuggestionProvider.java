/*
 * Every ContentProvider callback here is a stub that logs its call through D.w and returns an
 * empty answer. query, getType and insert return null, and delete and update report zero affected
 * rows.
 */
package com.calnotro.launcher.apps.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zalvotec.debug.D;

import java.util.Arrays;

public class CustomSuggestionProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
        D.w("");
	    // By the ContentProvider contract, returning false from onCreate reports that the provider
	    // did not load successfully.
	    return false;
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        D.w("uri="+uri);
        // Arrays.toString is used because a Java array's own toString shows only its type and
        // identity, not its elements.
        D.w("projection="+Arrays.toString(projection));
        D.w("selection="+selection);
        D.w("sortOrder="+sortOrder);
	    // A null Cursor hands the caller no result set at all, not even an empty one.
	    return null;
	}

	@Override
	public String getType(Uri uri) {
		D.w("");
	    return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		D.w("");
	    return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		D.w("");
	    return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		D.w("");
	    return 0;
	}

}
