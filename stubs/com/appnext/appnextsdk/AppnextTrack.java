/*
 * Stand-in for the Appnext ad SDK, an ad service that can't be had here.
 * track() would report the app's install to the ad network; it does nothing.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class AppnextTrack {
	public static void track(Context context) {
	}
}
