/*
 * Checks rules that sit below the UI: which preview sizes the camera offers, which settings are
 * kept per camera and which are shared, and how mirror mode treats a shutter press on a side that
 * is already covered. Each test starts from a fresh emulated device.
 */
package com.jalvotix.photocon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Before
	public void setUp() {
		Device.setUp(true, true);
	}

	@Test
	public void previewSizesWithoutAPictureOfTheSameAspectRatioAreDropped() {
		Camera.Parameters parameters = Device.parameters(Device.BACK);
		// 1280x720 is 16:9 and no picture size has that ratio, so it is dropped. 320x240 and
		// 640x480 are 4:3, like 640x480, 800x600 and 1600x1200, so both stay.
		parameters.set("preview-size-values", "320x240,1280x720,640x480");
		parameters.set("picture-size-values", "1600x1200,640x480,800x600");
		Device.start();
		assertArrayEquals(new String[] { "320x240", "640x480" },
				CameraWrapper.getInstance().getSupportedResolutionsStrings());
		assertEquals("640x480", CameraWrapper.getInstance().getPictureSizeAsString());
	}

	@Test
	public void perCameraSettingsStayApartAndConsumedHintsStayConsumed() {
		Context context = RuntimeEnvironment.getApplication();
		CameraSettings settings = CameraSettings.getInstance();
		settings.readSettings(context);
		settings.setFlashMode("torch");
		settings.setCaptureSound(false);
		settings.consumeUserHint(CameraSettings.HintBits.HINT_SHOW_DELIMITER_HINT);
		settings.storeSettings(context);

		// After switching to the front camera, flash falls back to "off", while capture sound and
		// the consumed hint carry over, so those two are shared by both cameras.
		settings.toggleFacing();
		settings.readCurrentCameraSettings(context);
		assertEquals("off", settings.getFlashMode());
		assertFalse(settings.isCaptureSoundEnabled());
		assertFalse(settings.getUserHintEnabled(CameraSettings.HintBits.HINT_SHOW_DELIMITER_HINT));
		assertTrue(settings.getUserHintEnabled(CameraSettings.HintBits.HINT_SHOW_IMAGE_ROTATION_HINT));
		assertTrue(settings.getUserHintEnabled(CameraSettings.HintBits.HINT_SHOW_IMAGE_SETTINGS));

		settings.toggleFacing();
		settings.readCurrentCameraSettings(context);
		assertEquals("torch", settings.getFlashMode());
	}

	@Test
	public void shutterOnATakenSideInMirrorModeResetsBothHalvesWithoutAPicture() {
		MainActivity activity = Device.start().get();
		CameraSettings.getInstance().setShotMode(CameraSettings.EShotMode.SHOT_MODE_MIRROR);
		Action.getInstance().Shutter(CameraWrapper.EPictureSide.LEFT);
		Device.drawFrames(activity, 1);
		// One mirror shot already covers the whole screen.
		assertTrue(CameraWrapper.getInstance().isFullScreencaptured());

		// A second shutter press, on the other side, clears Surface.list and leaves neither half
		// taken, without taking a new picture.
		Action.getInstance().Shutter(CameraWrapper.EPictureSide.RIGHT);
		assertTrue(Surface.list.isEmpty());
		assertFalse(CameraWrapper.getInstance().isPictureTaken(CameraWrapper.EPictureSide.LEFT));
		assertFalse(CameraWrapper.getInstance().isPictureTaken(CameraWrapper.EPictureSide.RIGHT));
	}
}
