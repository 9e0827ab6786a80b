/*
 * Shows the settings screen inflated from R.xml.preferences, whose checkbox values are stored in
 * the default shared preferences.
 */
package com.altebex.fingerprintscanner;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
