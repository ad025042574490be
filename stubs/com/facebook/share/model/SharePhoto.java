/*
 * Stand-in for the Facebook Android SDK, a sign-in and sharing service that
 * can't be had here (no Facebook app id, account or server). Only the members
 * that Photocon calls; no Facebook account can sign in, so sharing fails.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

public class SharePhoto {
	final Bitmap bitmap;

	private SharePhoto(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static class Builder {
		private Bitmap bitmap;

		public Builder setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public SharePhoto build() {
			return new SharePhoto(bitmap);
		}
	}
}
