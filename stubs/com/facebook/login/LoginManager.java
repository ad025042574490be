/*
 * Stand-in for the Facebook Android SDK, a sign-in and sharing service that
 * can't be had here (no Facebook app id, account or server). Only the members
 * that Photocon calls; no Facebook account can sign in, so sharing fails.
 */
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
	}
}
