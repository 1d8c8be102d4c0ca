package com.solvelin.appsupport.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.lang.reflect.Field;

/**
 * The activity's Resources, over the base's assets, metrics and configuration, that answers a
 * string with the user's own translation when one is saved (setting
 * "user_translation_&lt;entry name&gt;", written by TranslationDialogPreference).
 */
public class BaseResources extends Resources {
	public static final String USER_TRANSLATION_PREFIX = "user_translation_";

	protected final SharedPreferences settings;

	public BaseResources(AssetManager assets, Resources base, Context appContext) {
		super(assets, base.getDisplayMetrics(), base.getConfiguration());
		settings = AH.getSettings(appContext);
		// This constructor leaves drawables named by class in XML to the system class loader; the
		// framework's own Resources load them through the app's class loader, so do the same.
		try {
			Field classLoader = Resources.class.getDeclaredField("mClassLoader");
			classLoader.setAccessible(true);
			classLoader.set(this, appContext.getClassLoader());
		} catch (ReflectiveOperationException e) {
			// field not reachable: keep the system class loader
		}
	}

	/** getString and the formatted getString come through here too. */
	@Override
	public CharSequence getText(int id) throws NotFoundException {
		String translation = settings.getString(USER_TRANSLATION_PREFIX + getResourceEntryName(id), null);
		return translation != null ? translation : super.getText(id);
	}
}
