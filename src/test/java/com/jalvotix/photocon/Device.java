package com.jalvotix.photocon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part under Robolectric: a fresh process, the cameras and their
 * parameters, the camera feature, the permissions, and the GL thread's calls
 * on the app's Surface.
 */
public class Device {
	public static final int BACK = 0;
	public static final int FRONT = 1;

	/* A new process with a back and a front camera, the camera feature and the app's permissions */
	public static void setUp(boolean camera, boolean permissions) {
		// Static fields outlive a single test, so every singleton's instance and the static UI,
		// timer, shot and picture state are reset here; without this a test would see the previous
		// test's camera and menu.
		for (Class<?> c : new Class<?>[] { CameraWrapper.class, CameraSettings.class, CameraCapture.class,
				Action.class, SoundPlayer.class })
			ReflectionHelpers.setStaticField(c, "instance", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "state", MainActivity.EUIState.CAMERA_PREVIEW);
		ReflectionHelpers.setStaticField(PhotoCatTimer.class, "running", false);
		CameraSettings.shot_mode = CameraSettings.EShotMode.SHOT_MODE_SINGLE;
		CameraSettingsUI.menu = CameraSettingsUI.ESettingsMenu.SETTINGS_MAIN;
		Surface.list.clear();
		java.util.Arrays.fill(PhotoconLib.pictures, null);

		Application app = RuntimeEnvironment.getApplication();
		if (camera) {
			// The ids 0 and 1 are BACK and FRONT, which tests pass to parameters() and compare
			// with ShadowCamera.getLastOpenedCameraId.
			addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
			addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		// With camera false no CameraInfo is added and the feature reads as missing.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
		String[] permission = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		if (permissions)
			shadowOf(app).grantPermissions(permission);
		else
			shadowOf(app).denyPermissions(permission);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/* The parameters the camera with this id keeps across opens */
	public static Camera.Parameters parameters(int id) {
		// Tests change this Parameters object before start(), so the app reads those values when
		// it opens the camera.
		Camera camera = Camera.open(id);
		camera.release();
		return camera.getParameters();
	}

	public static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		surfaceCreated(controller.get());
		return controller;
	}

	/* The GL thread's calls when the view gets its surface */
	public static void surfaceCreated(MainActivity activity) {
		// Robolectric runs no GL thread, so the renderer callbacks are called here on the test
		// thread with null GL objects.
		activity.mView.onSurfaceCreated(null, null);
		// The renderer is sized to the decor view as laid out by setup().
		activity.mView.onSurfaceChanged(null, activity.getWindow().getDecorView().getWidth(),
				activity.getWindow().getDecorView().getHeight());
		drawFrames(activity, 1);
	}

	public static void drawFrames(MainActivity activity, int frames) {
		for (int i = 0; i < frames; i++)
			activity.mView.onDrawFrame(null);
		// Runs what the frames posted to the main thread, such as button changes after a capture.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
