/*
 * Stand-in for the Facebook Android SDK, a sign-in and sharing service that
 * can't be had here (no Facebook app id, account or server). Only the members
 * that Photocon calls; no Facebook account can sign in, so sharing fails.
 */
package com.facebook.share;

public interface Sharer {
	class Result {
	}
}
