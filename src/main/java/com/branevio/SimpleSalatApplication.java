/*
 * Application class that extends DroidFuApplication and holds a static MediaPlayer slot.
 */
package com.branevio;

import android.media.MediaPlayer;

import com.github.droidfu.DroidFuApplication;

public class SimpleSalatApplication extends DroidFuApplication {
	static MediaPlayer mediaPlayer = null;

	@Override
	public void onCreate() {

		super.onCreate();
	}
}
