/*
 * Shows the preferences from R.xml.preferences and fills the language list with the supported
 * languages, each shown by its own name and saved by its code.
 */
package com.calnotro.launcher.apps;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.solvelin.appsupport.adapter.Languages;

import java.util.Collections;

/**
 * The settings screen; BaseActivity applies a change when it returns (RequestCode.SETTINGS).
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come first: findPreference below only finds sett_language once the XML is added.
		addPreferencesFromResource(R.xml.preferences);

		// the language list offers the app's supported languages
		Languages.Language[] languages = Languages.getSupportedLanguages(this, Collections.<Languages.Language>emptyList());
		// Parallel arrays: entry i shows titles[i] and saves codes[i], with "" as system default.
		String[] titles = new String[languages.length], codes = new String[languages.length];
		for (int i = 0; i < languages.length; i++) {
			titles[i] = languages[i].title;
			codes[i] = languages[i].code;
		}
		ListPreference language = (ListPreference) findPreference("sett_language");
		language.setEntries(titles);
		language.setEntryValues(codes);
	}
}
