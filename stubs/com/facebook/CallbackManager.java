/*
 * Stand-in for the Facebook Android SDK, a sign-in and sharing service that
 * can't be had here (no Facebook app id, account or server). Only the members
 * that Photocon calls; no Facebook account can sign in, so sharing fails.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
