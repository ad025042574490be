/*
 * Exercises the in-app settings menu on the back camera, with scene, white balance and effect
 * lists set on its kept parameters before the activity starts. Rows are tapped through the list
 * adapter, and the row count after each tap tells which menu is open: 7 for the main menu, fewer
 * for a submenu. The tests check the camera parameters, the settings singleton and the stored
 * preferences that the taps change.
 */
package com.jalvotix.photocon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Camera.Parameters parameters;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		Device.setUp(true, true);
		parameters = Device.parameters(Device.BACK);
		parameters.set("scene-mode-values", "auto,beach,night");
		parameters.set("whitebalance-values", "auto,incandescent,daylight");
		parameters.set("effect-values", "none,mono,aqua");
		controller = Device.start();
		activity = controller.get();
	}

	private ListView menu() {
		// Null while the menu is closed.
		return (ListView) activity.findViewById(R.id.spinner1);
	}

	/* Taps a row of the menu; returns the number of rows of the menu shown then */
	private int tap(int position) {
		ListView list = menu();
		// Builds the row's view from the adapter and clicks it, just as a real tap would reach the
		// list's item listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return menu().getAdapter().getCount();
	}

	@Test
	public void settingsButtonOpensAndClosesTheMenu() {
		activity.findViewById(R.id.settings_btn).performClick();
		controller.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_root).getVisibility());
		// The open menu takes the GL view out of surfaceView and survives a full stop and restart.
		// Closing it puts mView back.
		assertEquals(0, ((FrameLayout) activity.findViewById(R.id.surfaceView)).getChildCount());
		activity.findViewById(R.id.settings_btn).performClick();
		assertNull(menu());
		assertEquals(activity.mView, ((FrameLayout) activity.findViewById(R.id.surfaceView)).getChildAt(0));
	}

	@Test
	public void subMenusSetTheCameraAndPreferencesToggleAndBackGoesUp() {
		activity.findViewById(R.id.settings_btn).performClick();
		CameraSettings settings = CameraSettings.getInstance();
		// Row 2 of the main menu shows the current preview size, 320x240 by default.
		assertEquals(activity.getString(R.string.camera_resolution_main) + " 320x240", menu().getAdapter().getItem(2));

		assertEquals(2, tap(CameraSettingsUI.SETTINGS_MAIN_RESOLUTION));
		// Picking a row in a submenu returns to the 7-row main menu. The row numbers and expected
		// values follow the adapter's own row order, so row 1 of scene gives night and row 2 of
		// effects gives mono.
		assertEquals(7, tap(1));
		assertEquals(1, settings.getResolutionIdx());
		assertEquals(3, tap(CameraSettingsUI.SETTINGS_MAIN_SCENE));
		assertEquals(7, tap(1));
		assertEquals("night", parameters.getSceneMode());
		assertEquals(3, tap(CameraSettingsUI.SETTINGS_MAIN_WHITE_BALANCE));
		assertEquals(7, tap(1));
		assertEquals("daylight", parameters.getWhiteBalance());
		assertEquals(3, tap(CameraSettingsUI.SETTINGS_MAIN_COLOR_EFFECTS));
		assertEquals(7, tap(2));
		assertEquals("mono", parameters.getColorEffect());
		assertEquals(3, tap(CameraSettingsUI.SETTINGS_MAIN_SHOT));
		assertEquals(7, tap(2));
		assertEquals(CameraSettings.EShotMode.SHOT_MODE_MIRROR, settings.getShotMode());

		tap(CameraSettingsUI.SETTINGS_MAIN_PREF);
		boolean[] before = { settings.isAutoFocus(), settings.isHint(), settings.isCaptureSoundEnabled(),
				settings.getDelimiter(), settings.isSmoothBordersRequired() };
		for (int i = 1; i <= 5; i++)
			tap(i);
		tap(6);
		boolean[] after = { settings.isAutoFocus(), settings.isHint(), settings.isCaptureSoundEnabled(),
				settings.getDelimiter(), settings.isSmoothBordersRequired() };
		for (int i = 0; i < before.length; i++)
			assertEquals(!before[i], after[i]);

		activity.onBackPressed();
		// The first back goes from the submenu up to the main menu, and the second closes the
		// menu.
		assertEquals(CameraSettingsUI.ESettingsMenu.SETTINGS_MAIN, CameraSettingsUI.menu);
		activity.onBackPressed();
		assertNull(menu());
		Device.surfaceCreated(activity);
		// After the surface calls the camera runs at resolution 1, 640 wide. The choices are
		// stored in the back camera's file, suffix "_0".
		assertEquals(640, CameraWrapper.getInstance().getPreviewSize().width);
		SharedPreferences stored = activity.getSharedPreferences(CameraSettings.PREFS_NAME + "_0", 0);
		assertEquals(1, stored.getInt("RESOLUTION", 0));
		assertEquals("night", stored.getString("SCENE_MODE", null));
		assertEquals(!before[0], stored.getBoolean("AUTO_FOCUS", before[0]));
	}

	@Test
	public void whiteBalanceMenuLeftOpenIsEmptyOnACameraWithoutWhiteBalance() {
		activity.findViewById(R.id.settings_btn).performClick();
		tap(CameraSettingsUI.SETTINGS_MAIN_WHITE_BALANCE);
		activity.findViewById(R.id.settings_btn).performClick();
		Device.parameters(Device.FRONT).remove("whitebalance-values");
		// The open submenu is kept in static menu state across the switch, so the front camera,
		// which lists no white-balance values, shows it with 0 rows.
		activity.findViewById(R.id.camera_switch_btn).performClick();
		activity.findViewById(R.id.settings_btn).performClick();
		assertEquals(0, menu().getAdapter().getCount());
	}
}
