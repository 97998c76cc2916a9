/*
 * Shows the preferences from R.xml.preferences and listens to the default shared preferences.
 * Every change starts SimpleSalatService with no operation, which recomputes from the kept place.
 */
package com.branevio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

// The settings screen: calculation method, madhab and notification. A changed setting starts
// SimpleSalatService, so that the times shown follow it.
public class Pref extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		addPreferencesFromResource( R.xml.preferences );
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener( this );
	}

	/**
	 * The key is ignored, so changing two settings starts the service twice.
	 */
	public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
		startService( new Intent( this, SimpleSalatService.class ) );
	}
}
