/*
 * Binds the base image search activity to this app's application, search fragment, drawer fragment
 * and state types, and names the settings screen it uses.
 */
package com.calnotro.launcher.apps;

import com.solvelin.appsupport.activity.BaseActivityState;
import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.activity.BaseDrawerFragment;
import com.zalvotec.ImageSearchActivity.BasicSearchActivity;
import com.zalvotec.ImageSearchActivity.BasicSearchFragment;

/**
 * The app's start: the image search and gallery screen, with a drawer.
 */
public class MainActivity extends BasicSearchActivity<BaseApplication,
		BasicSearchFragment<BaseApplication, MainActivity>,
		BaseDrawerFragment<MainActivity>,
		BaseActivityState> {

	/**
	 * The class is returned, not an instance; here it is SettingsActivity.
	 */
	@Override
	public Class<?> getPreferenceClass() {
		return SettingsActivity.class;
	}
}
