package com.calnotro.launcher.apps;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; BaseActivity applies a change when it returns (RequestCode.SETTINGS).
 */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
