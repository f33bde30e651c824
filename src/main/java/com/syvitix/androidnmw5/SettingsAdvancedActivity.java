/*
 * Shows the preferences defined in R.xml.preferences_advanced through the resource-based
 * preference screen, whose values go to the default shared preferences.
 */
package com.syvitix.androidnmw5;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings that other screens read and the main screen has no row for.
 */
public class SettingsAdvancedActivity extends SherlockPreferenceActivity {
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences_advanced);
	}
}
