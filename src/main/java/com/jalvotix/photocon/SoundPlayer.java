/*
 * Wraps one lazily created SoundPool. playSound does nothing until start has built the pool, and
 * stop releases the pool and returns to that state.
 */
package com.jalvotix.photocon;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Plays the app's own sounds; the shutter click is loaded first, so its id is 1
 */

public class SoundPlayer {

	private static SoundPlayer instance = null;
	SoundPool soundPool;

	public static SoundPlayer getInstance() {
		if (instance == null)
			instance = new SoundPlayer();
		return instance;
	}

	public void start(Context context) {
		// At most one stream plays at a time, so a new play can cut off a sound that is still
		// playing.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPool.load(context, R.raw.shutter, 1);
	}

	public void playSound(int sound, int loop) {
		if (soundPool != null)
			soundPool.play(sound, 1.0f, 1.0f, 1, loop, 1.0f);
	}

	public void stop(Context context) {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}
}
