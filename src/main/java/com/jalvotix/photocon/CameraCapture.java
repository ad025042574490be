/*
 * Singleton that reads the rendered GL frame back into a Bitmap and then saves it as a numbered
 * JPEG in a Photocon folder on external storage or posts it through the Facebook share dialog.
 * setStoreCaptureFlag marks a pending store or share. The first storeCapture call hides the
 * delimiter and photo scroller and returns true, so the caller renders a clean frame. The next
 * call reads the pixels, stores or shares them and restores the UI. Screen size and margins must
 * be set before the readback, and the context must be set before any method that uses it.
 */
package com.jalvotix.photocon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class captures the opengl screen after reaching the native code by opengl commands
 * it stores the image to JPEG and share it to the global application variables so that
 * the preview can use it later while it is in the image viewer
 *   
 */

public class CameraCapture {
	/**
	 * Last readback; while non-null, readCameraRGBCapture reuses it instead of reading again. It
	 * is cleared after saving with freeBmp or after sharing.
	 */
	private Bitmap mCapture;
	private static CameraCapture instance = null;
	private Context myContext;
	/**
	 * Percentage of the screen width that divides the left side from the right side in getSide.
	 */
	private float splitter;
	/**
	 * Pixels trimmed from the preview width; the readback rectangle is centred, so half of it
	 * comes off each side.
	 */
	private int xMargin;
	private int yMargin;

	private int screenW;
	private int screenH;
	/**
	 * Null until setFacebookShareDialog runs, which needs myContext to be an Activity.
	 */
	private ShareDialog shareDialog;

	public void setFacebookShareDialog(CallbackManager callbackManager,
			FacebookCallback<Sharer.Result> shareCallback) {
		shareDialog = new ShareDialog((Activity) myContext);
		shareDialog.registerCallback(callbackManager, shareCallback);
	}

	private enum EStoreStepsStages {
		STEP_PREPARE, STEP_STORE
	};

	/**
	 * Pending-request flags set by setStoreCaptureFlag and both cleared by the store step.
	 */
	private boolean storeImage = false;
	private boolean shareImage = false;
	/**
	 * Delimiter setting saved in the prepare step so it can be restored after the clean frame is
	 * read.
	 */
	private boolean preservedDelimiterFlag;
	private boolean preloaded = false;

	private EStoreStepsStages prepareStoreStep = EStoreStepsStages.STEP_PREPARE;

	protected CameraCapture() {
	}

	public void setYMargin(int margin) {
		this.yMargin = margin;
	}

	public void setXMargin(int margin) {
		this.xMargin = margin;
	}

	/**
	 * Only the first call installs the context; later calls with a different context return the
	 * existing instance unchanged.
	 */
	public static CameraCapture getInstance(Context context) {
		if (CameraCapture.instance == null) {
			CameraCapture.instance = new CameraCapture();
			CameraCapture.instance.setContext(context);
		}
		return CameraCapture.instance;
	}

	/**
	 * Creates an instance with no context if none exists, so methods that use myContext fail until
	 * a context is set.
	 */
	public static CameraCapture getInstance() {
		if (CameraCapture.instance == null) {
			CameraCapture.instance = new CameraCapture();
		}
		return CameraCapture.instance;
	}

	public void setContext(Context context) {
		myContext = context;
	}

	public void readSettings() {
		CameraSettings.getInstance().readSettings(myContext);
	}

	private void readCameraRGBCapture() {
		if ((mCapture == null)
				&& CameraWrapper.getInstance().isFullScreencaptured()) {

			int h, w;
			w = PhotoconLib.getPreviewWidth();
			h = PhotoconLib.getPreviewHeight();

			// Example: a 1080x1920 preview with xMargin 40 and yMargin 0 needs 1040*1920 ints, one
			// RGBA pixel each.
			int screenshotSize = (w - xMargin) * (h - yMargin);
			int pixelBuffer[] = new int[screenshotSize];
			IntBuffer pixels = IntBuffer.wrap(pixelBuffer);
			pixels.position(0);

			// Centres the trimmed rectangle on the screen: with a 1080-pixel screen, a 1080-pixel
			// preview and a margin of 40, x = (1080-1080+40)/2 = 20. This needs the GL context
			// current on the calling thread.
			GLES20.glReadPixels((screenW - w + xMargin) / 2, (screenH - h
					+ yMargin) / 2, w - xMargin, h - yMargin,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);

			w -= xMargin;
			h -= yMargin;
			
			/*
			 * Image conversion to correct colors (swap red and blue)
			 */
			for (int i = 0; i < w * h; ++i) {
				// Setting the position first makes the relative put write back at index i.
				pixels.position(i);
				int pixel = pixels.get(i);
				int pixelR = pixel & 0xff;
				int pixelG = (pixel & 0xff00) >> 8;
				int pixelB = (pixel & 0xff0000) >> 16;
				int pixelA = (pixel & 0xff000000) >> 24;
				pixel = (pixelR << 16) | (pixelG << 8) | pixelB
						| (pixelA << 24);
				pixels.put(pixel);
			}
			
			/*
			 * Rewind pixels buffer (position = 0)
			 */
			pixels.position(0);

			// create bitmap using ARGB_8888 format.
			mCapture = Bitmap.createBitmap(pixelBuffer,
					w, h, Bitmap.Config.ARGB_8888);

			// flip vertically, GL rows start at the bottom
			Matrix matrix = new Matrix();
			matrix.preScale(1.0f, -1.0f);

			mCapture = Bitmap.createBitmap(mCapture, 0, 0,
					mCapture.getWidth(), mCapture.getHeight(), matrix, false);
		}
	}

	public Bitmap getCapture() {
		return mCapture;
	}

	public void setScreenSize(int w, int h) {
		screenH = h;
		screenW = w;
		// A fixed 50 puts the side boundary in the middle of the screen.
		splitter = 50; /* it is in percents */
	}

	private void postImageToFacebook(Bitmap bmp) {
		SharePhoto photo = new SharePhoto.Builder().setBitmap(bmp).build();
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(
				photo).build();
		shareDialog.show(content);
	}

	private void addImageToGallery(final String filePath, final Context context) {

		MediaScannerConnection.scanFile(context, new String[] { filePath },
				new String[] { "image/jpeg" }, null);
	}

	private void createFolderIfRequired() {
		File root = Environment.getExternalStorageDirectory();
		File photoconFolder = new File(root, "Photocon");
		// The return value of mkdir is ignored; the isDirectory check only logs a failure, and
		// writing is still attempted.
		photoconFolder.mkdir();
		if (!photoconFolder.isDirectory())
			Log.v("Photocon",
					"Can't create Photocon directory on external storage");
	}

	/**
	 * Takes characters 8 to 11 of every name starting with Photocon as a number and returns the
	 * next one. For example, Photocon0007.jpeg gives Photocon0008.jpeg, and an empty folder gives
	 * Photocon0001.jpeg. Names whose digits don't parse are skipped.
	 */
	private String getFilenameToStore() {
		String filename = Environment.getExternalStorageDirectory() + "/Photocon";
		File photoconFolder = new File(filename);

		int maxId = 0;

		if (photoconFolder.isDirectory()) {
			File[] files = photoconFolder.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().startsWith("Photocon")) {
					try {
						int id = Integer.valueOf(files[i].getName().substring(
								8, 12));
						maxId = id > maxId ? id : maxId;
					} catch (NumberFormatException e) {

					}
				}
			}
		}
		return photoconFolder.getAbsolutePath()
				+ "/"
				+ String.format("Photocon%04d.jpeg",
						(maxId + 1));
	}

	/**
	 * Returns absolute paths in directory listing order, unsorted, or an empty list when the
	 * folder does not exist.
	 */
	public List<String> loadPhotoconFiles() {
		String filename = Environment.getExternalStorageDirectory() + "/Photocon";
		File photoconFolder = new File(filename);

		ArrayList<String> ret = new ArrayList<String>();

		if (photoconFolder.isDirectory()) {
			File[] files = photoconFolder.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().startsWith("Photocon")) {
					try {
						ret.add(files[i].getAbsolutePath());
					} catch (NumberFormatException e) {

					}
				}
			}
		}
		return ret;
	}

	public void setPreloaded(boolean value) {
		preloaded = value;
	}

	public boolean getPreloaded() {
		return preloaded;
	}

	/**
	 * Needs mCapture to be non-null. It writes the JPEG at quality 100, closes the stream,
	 * registers the file with the media scanner, optionally notifies the viewer, records the path
	 * as the last capture and optionally frees the bitmap.
	 */
	private void saveCameraCaptureToFile(final Context context,
			final Handler handler, boolean sendMessageToImageViewer,
			boolean freeBmp) {
		FileOutputStream out = null;

		createFolderIfRequired();

		final String filePath = getFilenameToStore();

		try {
			out = new FileOutputStream(filePath);
			if (!mCapture.compress(Bitmap.CompressFormat.JPEG, 100, out))
				Log.e("CameraCapture", "can't compress bmp to jpeg");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		addImageToGallery(filePath, context);

		if (sendMessageToImageViewer) {

			// The viewer receives picture_taken=store and the saved path under filename.
			Message msgObj = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("picture_taken", "store");
			bundle.putString("filename", filePath);
			msgObj.setData(bundle);

			handler.sendMessage(msgObj);
		}
		CameraSettings.getInstance().setLastCaptureFilename(filePath);

		if (freeBmp) {
			// Recycling frees the pixel memory, so the field is nulled and getCapture returns null
			// afterwards.
			mCapture.recycle();
			mCapture = null;
		}
	}

	private void ShareOnFacebook() {
		if (mCapture != null) {
			// The bitmap handed to the dialog is not recycled; only the reference is dropped, so
			// the next share or store reads a fresh frame.
			postImageToFacebook(mCapture);
			/* memory saving and data hiding       */
			mCapture = null;
		}
	}

	public int getDeviceDefaultOrientation() {
		return Utils.getDeviceDefaultOrientation(myContext);
	}

	/**
	 * Mode 0 requests storing and mode 1 requests sharing; both, and any other value, are ignored
	 * unless a full-screen capture exists.
	 */
	public void setStoreCaptureFlag(int mode) {
		if ((mode == 0)
				&& CameraWrapper.getInstance().isFullScreencaptured())
			storeImage = true;
		if ((mode == 1)
				&& CameraWrapper.getInstance().isFullScreencaptured())
			shareImage = true;
	}

	/**
	 * A true return means the UI was just hidden and the caller must render once more and call
	 * again to finish.
	 */
	public boolean storeCapture(final Handler handler) {
		boolean postToCCpending = false;

		if (storeImage || shareImage) {
			if (prepareStoreStep == EStoreStepsStages.STEP_PREPARE) {
				// Prepare store
				preservedDelimiterFlag = CameraSettings.getInstance()
						.getDelimiter();
				CameraSettings.getInstance().setDelimiter(false);
				PhotoconLib.setPhotoScrollerVisibility(false);
				prepareStoreStep = EStoreStepsStages.STEP_STORE;
				postToCCpending = true;
			} else {
				// Store capture
				if (storeImage) {

					// When both flags are set, saving frees the bitmap first, so the share branch
					// reads the frame again.
					readCameraRGBCapture();
					storeImage = false;
					saveCameraCaptureToFile(myContext, handler, true, true);
				}
				if (shareImage) {
					readCameraRGBCapture();
					shareImage = false;
					ShareOnFacebook();
				}
				// Restoring here and resetting the step lets the next request start again from the
				// prepare stage.
				CameraSettings.getInstance().setDelimiter(
						preservedDelimiterFlag);
				PhotoconLib.setPhotoScrollerVisibility(true);
				storeImage = false;
				shareImage = false;
				prepareStoreStep = EStoreStepsStages.STEP_PREPARE;
			}
		}

		return postToCCpending;
	}

	public boolean isStoreImageInProgress() {
		return storeImage;
	}

	public void shutter(CameraWrapper.EPictureSide pictureSide) {
		Action.getInstance().Shutter(pictureSide);
	}

	/**
	 * Returns the default display's current rotation as an android.view.Surface ROTATION_*
	 * constant.
	 */
	public int getRotation() {
		WindowManager wm = (WindowManager) myContext
				.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		return display.getRotation();
	}

	public CameraWrapper.EPictureSide getSide(int x) {
		// Example: with screenW 1080 and splitter 50, x below 540 is LEFT. Before setScreenSize
		// both values are 0, so any x of zero or more is RIGHT.
		return (x < splitter * screenW / 100.0f) ? CameraWrapper.EPictureSide.LEFT
				: CameraWrapper.EPictureSide.RIGHT;
	}
}
