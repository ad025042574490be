/*
 * Drives the main activity under Robolectric end to end: each test starts a fresh emulated device,
 * presses real views, replays GL frames and advances the main looper clock, then checks the views,
 * the settings and camera singletons, the per-camera preferences and the files written. Frames and
 * looper time are advanced by hand, so most results appear only after Device.drawFrames or idle.
 * Tests that need a device without camera or permissions call Device.setUp again before starting
 * the activity.
 */
package com.jalvotix.photocon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Application context, used to open the same preference files the app writes.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs before every test, so singletons, static UI state and captured pictures never leak
		// from one test into the next.
		Device.setUp(true, true);
	}

	private static void click(MainActivity activity, int id) {
		// performClick returns true only when a click listener ran, so a view without a listener
		// fails the test here and does not pass silently.
		assertTrue(activity.findViewById(id).performClick());
	}

	private static boolean shown(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static int icon(MainActivity activity, int id) {
		// Gives the resource id the ImageView's drawable was built from, which lets a test compare
		// icons by resource, for example R.drawable.flash_on.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private SharedPreferences cameraPrefs(int facing) {
		// Settings are kept per camera facing, so the back camera (facing 0) uses the file
		// PREFS_NAME + "_0".
		return context.getSharedPreferences(CameraSettings.PREFS_NAME + "_" + facing, 0);
	}

	private static Camera camera() {
		// Reads the activity's open camera through reflection, because the wrapper has no getter
		// for it.
		return ReflectionHelpers.getField(CameraWrapper.getInstance(), "mCamera");
	}

	/**
	 * Shoots the left half and then the right, then draws one frame so the renderer takes up both
	 * pictures before the caller checks the screen.
	 */
	private static MainActivity shootBothHalves() {
		MainActivity activity = Device.start().get();
		click(activity, R.id.Button1);
		click(activity, R.id.Button2);
		Device.drawFrames(activity, 1);
		return activity;
	}

	private static void idle(long ms) {
		// Moves the emulated main looper clock forward by ms and runs every task due by then, such
		// as the self-timer's delayed shot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void startShowsTheMainScreenStoredIconsAndTheNextHint() {
		// Stored before start so the first screen must show the flash_on and timer_10 icons,
		// loaded from the back camera's preferences.
		cameraPrefs(Camera.CameraInfo.CAMERA_FACING_BACK).edit().putString("FLASH_MODE", "on").putLong("TIMER", 10000)
				.commit();
		ActivityController<MainActivity> controller = Device.start();
		MainActivity activity = controller.get();
		for (int id : new int[] { R.id.Button1, R.id.Button2, R.id.settings_btn, R.id.help_btn, R.id.flash_btn,
				R.id.timer_btn, R.id.camera_switch_btn })
			assertTrue(shown(activity, id));
		for (int id : new int[] { R.id.store_button, R.id.fb_button, R.id.b_scroll_divide })
			assertFalse(shown(activity, id));
		assertEquals(R.drawable.flash_on, icon(activity, R.id.flash_btn));
		assertEquals(R.drawable.timer_10, icon(activity, R.id.timer_btn));
		// The first hint is the delimiter hint. OK removes the overlay, and the next start must
		// show the rotation hint instead, so a dismissed hint is not shown again.
		assertEquals(activity.getString(R.string.hint_use_delimiter_curve),
				((TextView) activity.findViewById(R.id.text)).getText().toString());
		click(activity, R.id.OK);
		assertNull(activity.findViewById(R.id.OK));
		// Ends the first activity before a second one starts in the same process.
		controller.pause().stop().destroy();

		activity = Device.start().get();
		assertEquals(activity.getString(R.string.hint_use_rotation),
				((TextView) activity.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void withoutCameraTheAlertFinishesTheActivity() {
		Device.setUp(false, true);
		// Built directly rather than through Device.start, so no GL surface calls are made on a
		// device without a camera.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.no_camera_on_device), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog button's click is handled through a posted message, so the looper must run
		// before isFinishing can turn true.
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shootingBothHalvesShowsTheStoreButtonsAndATakenHalfIsRetaken() {
		MainActivity activity = Device.start().get();
		click(activity, R.id.Button1);
		// The taken state is checked only after a frame, because the frame is what takes up the
		// picture.
		Device.drawFrames(activity, 1);
		assertTrue(CameraWrapper.getInstance().isPictureTaken(CameraWrapper.EPictureSide.LEFT));
		assertFalse(shown(activity, R.id.store_button));
		click(activity, R.id.Button2);
		Device.drawFrames(activity, 1);
		for (int id : new int[] { R.id.store_button, R.id.fb_button, R.id.b_scroll_divide })
			assertTrue(shown(activity, id));
		assertFalse(shown(activity, R.id.camera_switch_btn));
		// Once both halves are taken the store controls appear and the camera switch is hidden.
		// Pressing the left button again then clears the left half and pictures[0], while the
		// right half stays taken.
		assertNotNull(PhotoconLib.pictures[0]);

		click(activity, R.id.Button1);
		Device.drawFrames(activity, 1);
		assertFalse(CameraWrapper.getInstance().isPictureTaken(CameraWrapper.EPictureSide.LEFT));
		assertNull(PhotoconLib.pictures[0]);
		assertTrue(CameraWrapper.getInstance().isPictureTaken(CameraWrapper.EPictureSide.RIGHT));
		assertFalse(shown(activity, R.id.store_button));
		assertTrue(shown(activity, R.id.camera_switch_btn));
	}

	@Test
	public void selfTimerStepsIsStoredAndDelaysThePicture() {
		MainActivity activity = Device.start().get();
		int[] icons = { R.drawable.timer_5, R.drawable.timer_10, R.drawable.timer_15, R.drawable.timer_20,
				R.drawable.timer_off, R.drawable.timer_5 };
		for (int i = 0; i < icons.length; i++) {
			click(activity, R.id.timer_btn);
			assertEquals(icons[i], icon(activity, R.id.timer_btn));
		}
		assertEquals(5000, cameraPrefs(Camera.CameraInfo.CAMERA_FACING_BACK).getLong("TIMER", 0));

		click(activity, R.id.Button1);
		// After 4000 of the 5000 ms a second press must not take a picture. The shot comes at 5000
		// ms, and 10 s later Surface.list still holds one entry, so the press made during the
		// countdown added no second shot.
		idle(4000);
		click(activity, R.id.Button1);
		assertFalse(CameraWrapper.getInstance().isPictureTaken(CameraWrapper.EPictureSide.LEFT));
		idle(1000);
		assertTrue(CameraWrapper.getInstance().isPictureTaken(CameraWrapper.EPictureSide.LEFT));
		idle(10000);
		assertEquals(1, Surface.list.size());
	}

	private static int shutterClicks() {
		// Counts the SoundPool playbacks of R.raw.shutter recorded by Robolectric's shadow, one
		// per audible shot.
		return shadowOf(SoundPlayer.getInstance().soundPool).getResourcePlaybacks(R.raw.shutter).size();
	}

	@Test
	public void multiShotTakesFivePicturesTwelveFramesApart() {
		CameraSettings.getInstance().setShotMode(CameraSettings.EShotMode.SHOT_MODE_MULTI);
		MainActivity activity = Device.start().get();
		click(activity, R.id.Button1);
		// Multi-shot is driven by frames. After 12 frames one click has sounded, the 13th frame
		// brings the second, and 100 more frames bring all five, after which the store button
		// shows.
		Device.drawFrames(activity, 12);
		assertEquals(1, shutterClicks());
		Device.drawFrames(activity, 1);
		assertEquals(2, shutterClicks());
		Device.drawFrames(activity, 100);
		assertEquals(5, shutterClicks());
		assertTrue(shown(activity, R.id.store_button));
	}

	@Test
	public void mirrorModeFillsTheScreenWithOnePicture() {
		CameraSettings.getInstance().setShotMode(CameraSettings.EShotMode.SHOT_MODE_MIRROR);
		MainActivity activity = Device.start().get();
		// In mirror mode a single shot on the right half fills the whole screen and already counts
		// as a finished picture.
		click(activity, R.id.Button2);
		Device.drawFrames(activity, 1);
		assertTrue(CameraWrapper.getInstance().isFullScreencaptured());
		assertTrue(shown(activity, R.id.store_button));
	}

	@Test
	public void storeWritesTheNextNumberedFileAndShowsItsThumbnail() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Photocon");
		folder.mkdirs();
		// An empty Photocon0007.jpeg already in the folder makes the store step pick the next
		// number, 0008.
		new FileOutputStream(new File(folder, "Photocon0007.jpeg")).close();
		MainActivity activity = shootBothHalves();
		click(activity, R.id.store_button);
		// Storing finishes only after frames are drawn, here two, before the file, the thumbnail
		// and the media scan are checked.
		Device.drawFrames(activity, 2);
		File stored = new File(folder, "Photocon0008.jpeg");
		assertTrue(stored.length() > 0);
		assertEquals(stored.getAbsolutePath(), CameraSettings.getInstance().getLastCaptureFilename());
		assertEquals(stored.getAbsolutePath(), activity.findViewById(R.id.image_view).getTag());
		assertNotNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(stored.getAbsolutePath()));
	}

	@Test
	public void facebookShareShowsTheWaitDialogThenTheErrorAlert() {
		MainActivity activity = shootBothHalves();
		click(activity, R.id.fb_button);
		Dialog wait = ShadowDialog.getLatestDialog();
		// The wait dialog shows as soon as sharing starts. After two frames no capture is left,
		// the wait dialog is closed and the error alert is the latest dialog.
		assertTrue(wait.isShowing());
		Device.drawFrames(activity, 2);
		assertNull(CameraCapture.getInstance().getCapture());
		assertFalse(wait.isShowing());
		assertEquals(activity.getString(R.string.facebook_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void flashStepsThroughTheSupportedModesOnly() {
		// Device.parameters returns the parameters the back camera keeps across opens, so this
		// support list is in place before start. Presses run off to on, to torch, to off: the
		// app's own order, not the listed one, and each mode is also stored.
		Device.parameters(Device.BACK).set("flash-mode-values", "off,torch,on");
		MainActivity activity = Device.start().get();
		for (String mode : new String[] { "on", "torch", "off" }) {
			click(activity, R.id.flash_btn);
			assertEquals(mode, camera().getParameters().getFlashMode());
			assertEquals(mode, cameraPrefs(Camera.CameraInfo.CAMERA_FACING_BACK).getString("FLASH_MODE", null));
		}

		Device.setUp(true, true);
		// With only "off" supported the flash button is hidden.
		Device.parameters(Device.BACK).set("flash-mode-values", "off");
		assertFalse(shown(Device.start().get(), R.id.flash_btn));
	}

	@Test
	public void cameraSwitchOpensTheOtherCameraWithItsOwnSettings() {
		MainActivity activity = Device.start().get();
		// On the back camera one flash press gives "on" and one timer press gives 5 s.
		click(activity, R.id.flash_btn);
		click(activity, R.id.timer_btn);
		click(activity, R.id.camera_switch_btn);
		// Replays the view's surface calls after the switch before the front camera's id and
		// settings are checked.
		Device.surfaceCreated(activity);
		assertEquals(Device.FRONT, ShadowCamera.getLastOpenedCameraId());
		assertTrue(CameraSettings.getInstance().isSelfie());
		assertEquals("off", CameraSettings.getInstance().getFlashMode());
		// The front camera starts with its own defaults (flash off, no timer), and switching back
		// restores the back camera's on and 5000 ms.
		assertEquals(0, CameraSettings.getInstance().getTimer());
		assertEquals(R.drawable.flash_off, icon(activity, R.id.flash_btn));

		click(activity, R.id.camera_switch_btn);
		assertEquals(Device.BACK, ShadowCamera.getLastOpenedCameraId());
		assertEquals("on", CameraSettings.getInstance().getFlashMode());
		assertEquals(5000, CameraSettings.getInstance().getTimer());
	}

	@Test
	public void helpHidesThePanelsUntilBack() {
		ActivityController<MainActivity> controller = Device.start();
		MainActivity activity = controller.get();
		click(activity, R.id.help_btn);
		// A full pause, stop, restart and resume cycle must keep the help overlay and the hidden
		// left panel. Only back removes the overlay.
		controller.pause().stop().restart().resume();
		assertNotNull(activity.findViewById(R.id.root_help));
		assertFalse(shown(activity, R.id.left_panel));
		activity.onBackPressed();
		assertNull(activity.findViewById(R.id.root_help));
		assertTrue(shown(activity, R.id.left_panel));
	}

	@Test
	public void editButtonTogglesTheModeAndTouchesReachTheRenderer() {
		MainActivity activity = shootBothHalves();
		// The edit button toggles editMode between 0 and 1 and swaps its background between
		// edit_draw and edit_move.
		assertEquals(0, PhotoconLib.editMode);
		int[] modes = { 1, 0 };
		int[] icons = { R.drawable.edit_draw, R.drawable.edit_move };
		for (int i = 0; i < modes.length; i++) {
			click(activity, R.id.b_scroll_divide);
			assertEquals(modes[i], PhotoconLib.editMode);
			assertEquals(icons[i],
					shadowOf(activity.findViewById(R.id.b_scroll_divide).getBackground()).getCreatedFromResId());
		}
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 200, 0));
		// The move at x 100, y 200 must reach the renderer, which records it as {0, 100, 200}.
		assertArrayEquals(new int[] { 0, 100, 200 }, PhotoconLib.lastTouch);
	}

	private static void longPress(MainActivity activity, int x) {
		long now = SystemClock.uptimeMillis();
		activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 100, 0));
		// The up event is stamped after a 1000 ms looper advance, so the press lasts one second in
		// emulated time.
		idle(1000);
		activity.onTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 100, 0));
	}

	@Test
	public void longPressZoomsInOnTheLeftAndOutOnTheRight() throws Exception {
		// Zoom support and a maximum of 10 go on the parameters object the camera keeps, so the
		// test reads the zoom straight from it.
		Camera.Parameters parameters = Device.parameters(Device.BACK);
		parameters.set("zoom-supported", "true");
		parameters.set("max-zoom", "10");
		MainActivity activity = Device.start().get();
		longPress(activity, 10);
		Thread.sleep(100);
		int zoom = parameters.getZoom();
		// A long press at x 10 must raise the zoom above 0, and one at x 310 must lower it again.
		assertTrue(zoom > 0);
		longPress(activity, 310);
		assertTrue(parameters.getZoom() < zoom);
	}

	@Test
	public void thumbnailOpensTheGallery() {
		MainActivity activity = Device.start().get();
		click(activity, R.id.image_view);
		// Tapping the thumbnail starts an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void photoGridShowsTheStoredPicturesUntilBack() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Photocon");
		folder.mkdirs();
		// Two stored files must give a grid of two items in place of the GL view. Back leaves
		// mView as the frame's only child.
		new FileOutputStream(new File(folder, "Photocon0001.jpeg")).close();
		new FileOutputStream(new File(folder, "Photocon0002.jpeg")).close();
		MainActivity activity = Device.start().get();
		activity.init(MainActivity.EUIState.PHOTOGRID_UI);
		FrameLayout frame = (FrameLayout) activity.findViewById(R.id.surfaceView);
		assertEquals(2, ((GridView) frame.getChildAt(0)).getAdapter().getCount());
		activity.onBackPressed();
		assertEquals(1, frame.getChildCount());
		assertEquals(activity.mView, frame.getChildAt(0));
	}

	@Test
	public void backWarnsThenFinishesWithinTwoSeconds() {
		MainActivity activity = Device.start().get();
		// No time passes between the two presses, so the second falls inside the exit window. The
		// first only shows the warning toast.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.app_exit_warning), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shutterSoundFollowsThePreferenceAndAutofocusComesFirst() {
		MainActivity activity = Device.start().get();
		click(activity, R.id.Button1);
		// Sound is on by default, so the first shot plays one click.
		assertEquals(1, shutterClicks());
		CameraSettings.getInstance().setCaptureSound(false);
		CameraSettings.getInstance().setAutoFocus(true);
		click(activity, R.id.Button2);
		// With autofocus on, the shot waits for the focus callback and happens only once it
		// reports success. With capture sound off, the click count stays at 1.
		assertFalse(CameraWrapper.getInstance().isPictureTaken(CameraWrapper.EPictureSide.RIGHT));
		shadowOf(camera()).invokeAutoFocusCallback(true, camera());
		assertTrue(CameraWrapper.getInstance().isPictureTaken(CameraWrapper.EPictureSide.RIGHT));
		assertEquals(1, shutterClicks());
	}

	@Test
	public void startAsksForTheMissingPermissionsOnly() {
		Device.setUp(true, false);
		MainActivity activity = Device.start().get();
		// With both permissions denied, both are requested in this order. With both granted, no
		// request is made.
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

		Device.setUp(true, true);
		assertNull(shadowOf(Device.start().get()).getLastRequestedPermission());
	}

	@Test
	public void pauseReleasesTheCameraAndStoresTheSettingsAndResumeReopens() {
		ActivityController<MainActivity> controller = Device.start();
		Camera camera = camera();
		// setTimer takes seconds: 15 is stored as 15000 ms when the activity pauses. Pausing also
		// releases the camera, and resume opens a new one.
		CameraSettings.getInstance().setTimer(15);
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(15000, cameraPrefs(Camera.CameraInfo.CAMERA_FACING_BACK).getLong("TIMER", 0));
		controller.resume();
		assertNotNull(camera());
		assertFalse(shadowOf(camera()).isReleased());
	}
}
