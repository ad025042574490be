package com.jalvotix.photocon;

import android.os.Handler;
import android.os.Looper;

/**
 * Self-timer: takes the picture once the given time has passed
 */

public class PhotoCatTimer {

	private static boolean running = false;

	public static void launch(long ms) {
		running = true;
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				running = false;
				CameraWrapper.getInstance().takeJPEGPicture();
			}
		}, ms);
	}

	public static boolean isRunning() {
		return running;
	}
}
