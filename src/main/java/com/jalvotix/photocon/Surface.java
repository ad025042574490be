/*
 * Draws only on demand: each camera frame that reaches the texture requests a render. onDrawFrame
 * refreshes the texture, then holds the list lock while it does two things. When the capture is
 * invalidated, it clears the sides not yet taken. It then hands every queued JPEG to PhotoconLib
 * for the current capture side and tells the UI through the handler. Multi-shot and capture
 * storing may each ask for one more frame.
 */
package com.jalvotix.photocon;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view of the camera preview; it is its own renderer. The GL thread
 * hands the preview frames and the pictures taken to the native renderer
 * and tells the UI when the screen is fully captured.
 */

public class Surface extends GLSurfaceView implements GLSurfaceView.Renderer {

	/* JPEGs delivered by the camera, waiting for the GL thread */
	public static final List<byte[]> list = new ArrayList<byte[]>();

	private final Handler handler;
	private SurfaceTexture mSTexture;

	public Surface(Context context, Handler handler) {
		super(context);
		this.handler = handler;
		// The GLES20 calls below need a version 2 context.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		// The camera stream can only feed an external OES texture, not a plain 2D one.
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
		mSTexture = new SurfaceTexture(textures[0]);
		mSTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			@Override
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				requestRender();
			}
		});
		// A failure is only logged, and the camera is started either way.
		try {
			CameraWrapper.getInstance().setPreviewTexture(mSTexture);
		} catch (IOException e) {
			Log.e("Surface", "can't set the preview texture", e);
		}
		CameraWrapper.getInstance().start();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		CameraWrapper.getInstance().setSize(width, height);
		CameraCapture.getInstance().setScreenSize(width, height);
		PhotoconLib.setSurfaceSize(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		CameraWrapper camera = CameraWrapper.getInstance();
		camera.updateSurfaceTexture();

		synchronized (list) {
			// Sides not yet taken are cleared with a null picture before the UI is sent disable.
			if (camera.invalidateCaptureIfRequired()) {
				for (CameraWrapper.EPictureSide side : CameraWrapper.EPictureSide.values()) {
					if (!camera.isPictureTaken(side))
						PhotoconLib.setPicture(side.ordinal(), null);
				}
				sendPictureTaken("disable");
			}
			while (!list.isEmpty()) {
				// The queue drains oldest first, so pictures reach the renderer in arrival order.
				PhotoconLib.setPicture(camera.getCaptureSide().ordinal(), list.remove(0));
				/* In mirror and multi shot mode one picture fills the whole screen */
				if (CameraSettings.getInstance().getShotMode() != CameraSettings.EShotMode.SHOT_MODE_SINGLE)
					camera.markFullscreenCaptured();
				Action.getInstance().tryToEnableMultiShot();
				if (camera.isFullScreencaptured())
					sendPictureTaken("enable");
			}
		}

		// Either call returning true schedules another onDrawFrame, which calls both again.
		if (Action.getInstance().processMultiShot())
			requestRender();
		if (CameraCapture.getInstance().storeCapture(handler))
			requestRender();
	}

	private void sendPictureTaken(String value) {
		// The value, enable or disable, travels under the key picture_taken and is handled on the
		// handler's thread.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("picture_taken", value);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
