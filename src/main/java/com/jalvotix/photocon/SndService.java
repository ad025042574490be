package com.jalvotix.photocon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

/**
 * Mutes the system sound stream while it runs, so that the camera's own
 * shutter click stays silent where it can't be disabled
 */

public class SndService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		setSystemStreamMute(AudioManager.ADJUST_MUTE);
	}

	@Override
	public void onDestroy() {
		setSystemStreamMute(AudioManager.ADJUST_UNMUTE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void setSystemStreamMute(int direction) {
		AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audio.adjustStreamVolume(AudioManager.STREAM_SYSTEM, direction, 0);
	}
}
