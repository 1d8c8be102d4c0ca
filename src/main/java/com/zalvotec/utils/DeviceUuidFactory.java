package com.zalvotec.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random UUID per device (per install), made on first use and kept in the app's preferences.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREF_DEVICE_ID = "device_id";

	public static synchronized UUID getDeviceUuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_DEVICE_ID, id).commit();
		}
		return UUID.fromString(id);
	}
}
