/*
 * Sets up an emulated device with both cameras and all permissions granted, starts the main
 * activity through its first GL surface calls and one frame, then reads the live views and
 * settings singletons into one printed report.
 */
package com.jalvotix.photocon;

import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts Photocon under Robolectric, its host, and prints what the main
 * screen shows. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		Device.setUp(true, true);
		MainActivity activity = Device.start().get();

		StringBuilder screen = new StringBuilder("Photocon main screen\n  buttons shown:");
		String[] names = { "Button1", "Button2", "settings_btn", "help_btn", "flash_btn", "timer_btn",
				"camera_switch_btn", "store_button", "fb_button", "b_scroll_divide" };
		for (String name : names) {
			// Ids are looked up by name at run time, so any name with no id in the layout makes
			// findViewById return null and the next line throw.
			View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
			if (view.getVisibility() == View.VISIBLE)
				screen.append(' ').append(name);
		}
		Camera.Size preview = CameraWrapper.getInstance().getPreviewSize();
		// The timer is held in milliseconds, so a stored 10000 prints as 10 s.
		screen.append("\n  flash: ").append(CameraSettings.getInstance().getFlashMode())
				.append("\n  timer: ").append(CameraSettings.getInstance().getTimer() / 1000).append(" s")
				.append("\n  camera preview: ").append(preview.width).append('x').append(preview.height)
				.append("\n  screen: ").append(PhotoconLib.getPreviewWidth()).append('x').append(PhotoconLib.getPreviewHeight());
		TextView hint = (TextView) activity.findViewById(R.id.text);
		// When no hint overlay is on screen, R.id.text is not found and "none" is printed.
		screen.append("\n  user hint: ").append(hint == null ? "none" : hint.getText());
		System.out.println(screen);
	}
}
