/*
 * Static helpers for the camera screen: a greatest common divisor, a camera check, the device's
 * natural orientation and a request for runtime permissions not yet granted.
 */
package com.jalvotix.photocon;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class Utils {

	public static int gcd(int a, int b) {
		// Euclid's method: gcd(1920, 1080) goes to (1080, 840), (840, 240), (240, 120) and (120,
		// 0), then returns 120.
		return (b == 0) ? a : gcd(b, a % b);
	}

	public static boolean checkCameraHardware(Context context) {
		// Any camera counts, whether front, back or external.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	/*
	 * The device's natural orientation: a device that is landscape at rotation
	 * 0 or 180, or portrait at 90 or 270, is a landscape device
	 */
	public static int getDeviceDefaultOrientation(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		int orientation = context.getResources().getConfiguration().orientation;
		boolean upright = (rotation == android.view.Surface.ROTATION_0)
				|| (rotation == android.view.Surface.ROTATION_180);

		// Example: a phone turned to 90 reports landscape, so it is neither upright and landscape
		// nor sideways and portrait, and the result is portrait.
		if ((upright && orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| (!upright && orientation == Configuration.ORIENTATION_PORTRAIT))
			return Configuration.ORIENTATION_LANDSCAPE;
		return Configuration.ORIENTATION_PORTRAIT;
	}

	/*
	 * Asks for the permissions the app needs that are not granted yet
	 */
	public static void securityCheck(Activity activity) {
		String[] permissions = { Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };
		List<String> missing = new ArrayList<String>();

		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				missing.add(permission);
		}
		if (!missing.isEmpty())
			activity.requestPermissions(missing.toArray(new String[missing.size()]), 0);
	}
}
