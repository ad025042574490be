/*
 * Stand-in for Photocon's native GL renderer library (the JNI bridge to the
 * code that draws the camera preview, the two picture halves, the delimiter
 * curve and the photo scroller). The renderer is not rebuilt here: this class
 * only keeps what the app hands it and draws nothing. The preview size it
 * reports is the surface size it was given, so a capture reads the whole
 * screen.
 */
package com.jalvotix.photocon;

public class PhotoconLib {
	static int surfaceWidth;
	static int surfaceHeight;
	static float[] rotationMatrix;
	static boolean photoScrollerVisible = true;
	static int editMode;
	static final byte[][] pictures = new byte[2][];
	static int[] lastTouch = new int[3];

	public static void setSurfaceSize(int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
	}

	public static void setPicture(int side, byte[] jpeg) {
		pictures[side] = jpeg;
	}

	public static int getPreviewWidth() {
		return surfaceWidth;
	}

	public static int getPreviewHeight() {
		return surfaceHeight;
	}

	public static void setPhotoScrollerVisibility(boolean visible) {
		photoScrollerVisible = visible;
	}

	public static void surfaceChanged(float[] matrix) {
		rotationMatrix = matrix;
	}

	public static void resetRotation(int x, int y) {
	}

	public static void down(int pointer, int x, int y) {
		lastTouch = new int[] { pointer, x, y };
	}

	public static void move(int pointer, int x, int y) {
		lastTouch = new int[] { pointer, x, y };
	}

	public static void up(int pointer, int x, int y) {
		lastTouch = new int[] { pointer, x, y };
	}

	public static void editMode(int mode) {
		editMode = mode;
	}
}
