package com.solvelin.appsupport.activity;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.solvelin.appsupport.adapter.item.ThemeInfo;

import java.util.Locale;

/**
 * The application: holds the app-wide settings that each BaseActivity reads.
 */
public class BaseApplication extends Application {
	/** Name of the theme (see ThemeInfo) and its style */
	public String settTheme;
	public int settThemeResid;
	/** Language code; the system's language while the setting is "" */
	public String settLanguage;
	public boolean settShowAds;
	public String settAdType;
	public boolean settInAppPurchases;
	/** Version code whose "what's new" was already shown */
	public int settWhatsNewOn;

	@Override
	public void onCreate() {
		super.onCreate();
		ThemeInfo.themesListInitialiser.run(this);
		loadSettings();
	}

	/** Reloads the sett* fields from the default preferences */
	public void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ThemeInfo theme = ThemeInfo.get(prefs.getString("sett_theme", ThemeInfo.themes.get(0).name));
		settTheme = theme.name;
		settThemeResid = theme.themeResid;
		settLanguage = prefs.getString("sett_language", "");
		if (settLanguage.length() == 0)
			settLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
		settShowAds = prefs.getBoolean("sett_show_ads", false);
		settAdType = prefs.getString("sett_ad_type", "banner");
		settInAppPurchases = prefs.getBoolean("sett_in_app_purchases", false);
		settWhatsNewOn = prefs.getInt("sett_whatsnew_on", 0);
	}

	/** Applies settLanguage to the application's resources */
	public void updateConfigurationLanguage() {
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(settLanguage);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}
}
