/*
 * Singleton that turns a shutter tap into a retake reset, an immediate JPEG capture or a timer
 * start, shows at most one pending user hint per call, and paces multi-shot capture. It keeps no
 * picture data itself and works through the CameraWrapper, CameraSettings and PhotoCatTimer
 * singletons. tryToEnableMultiShot arms multi-shot after a full-screen capture and sets a delay.
 * Each later processMultiShot call counts that delay down and fires the next capture when it
 * reaches zero.
 */
package com.jalvotix.photocon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * This class performs standard application actions like Shutter and 
 * manipulates application state like display hints and multi capture
 */

public class Action {

	/**
	 * Created lazily by getInstance on first use and shared from then on.
	 */
	private static Action instance = null;
	/**
	 * Set only while the capture counter still has shots left after decrementing; cleared as soon
	 * as it reaches zero or the mode is not multi.
	 */
	private boolean multi_shot_is_ongoing;
	/**
	 * Measured in processMultiShot calls, not time: 12 normally, 24 in selfie mode.
	 */
	private int time_between_captures;

	public static Action getInstance() {
		if (Action.instance == null)
			Action.instance = new Action();

		return Action.instance;
	}

	public void Shutter(CameraWrapper.EPictureSide side) {
		/*
		 * When the timer is running we have to ignore any subsequent shutter
		 * request
		 */
		if (!PhotoCatTimer.isRunning()) {
			// A second tap on an already captured side clears it instead of taking another
			// picture.
			if (CameraWrapper.getInstance().isPictureTaken(side)) {
				/*
				 * A picture is already taken on this side, so reset it
				 * to allow retaking
				 */
				CameraWrapper.getInstance().resetCapture(side);
			} else {
				// The side must be recorded before capturing, on both the immediate and the timer
				// path, so the picture lands on the tapped side.
				CameraWrapper.getInstance().setCaptureSide(side);
				CameraWrapper.getInstance().countdownCounterReset();
				/*
				 * Without a timer the picture is taken immediately,
				 * otherwise the timer is launched
				 */
				if (CameraSettings.getInstance().getTimer() == 0)
					CameraWrapper.getInstance().takeJPEGPicture();
				else
					PhotoCatTimer.launch(CameraSettings.getInstance()
							.getTimer());
			}
		}
	}

	/**
	 * Checks three hint bits in fixed priority order and shows only the first one still enabled,
	 * so each confirmed hint lets the next call show the following one. Returns false when none is
	 * enabled, leaving the layout untouched.
	 */
	public boolean showHint(final Activity context) {
		boolean hintShown = true;
		final LayoutInflater inflater = LayoutInflater.from(context);
		final RelativeLayout root_layout = (RelativeLayout) context
				.findViewById(R.id.root);
		// Inflated without attaching, so it reaches the root layout only in a branch that actually
		// shows a hint.
		final RelativeLayout dialog = (RelativeLayout) inflater.inflate(
				R.layout.userhint, root_layout, false);

		if (CameraSettings.getInstance().getUserHintEnabled(
				CameraSettings.HintBits.HINT_SHOW_DELIMITER_HINT)) {
			((ImageView) dialog.findViewById(R.id.image))
					.setImageResource(R.drawable.edit_draw);
			root_layout.addView(dialog);
			((TextView) dialog.findViewById(R.id.text))
					.setText(R.string.hint_use_delimiter_curve);
			Button ibtn = (Button) dialog.findViewById(R.id.OK);
			ibtn.setText(R.string.hint_confirm_btn_text);
			ibtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removing the overlay and consuming the bit together stops the same hint from
					// appearing again.
					root_layout.removeView(dialog);
					CameraSettings.getInstance().consumeUserHint(
							CameraSettings.HintBits.HINT_SHOW_DELIMITER_HINT);
				}
			});
		} else if (CameraSettings.getInstance().getUserHintEnabled(
				CameraSettings.HintBits.HINT_SHOW_IMAGE_ROTATION_HINT)) {
			((ImageView) dialog.findViewById(R.id.image))
					.setImageResource(R.drawable.fingers_tip);
			root_layout.addView(dialog);
			((TextView) dialog.findViewById(R.id.text))
					.setText(R.string.hint_use_rotation);
			Button ibtn = (Button) dialog.findViewById(R.id.OK);
			ibtn.setText(R.string.hint_confirm_btn_text);
			ibtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					root_layout.removeView(dialog);
					CameraSettings.getInstance().consumeUserHint(
							CameraSettings.HintBits.HINT_SHOW_IMAGE_ROTATION_HINT);
				}
			});
		} else if (CameraSettings.getInstance().getUserHintEnabled(
				CameraSettings.HintBits.HINT_SHOW_IMAGE_SETTINGS)) {
			((ImageView) dialog.findViewById(R.id.image))
					.setImageResource(R.drawable.setting);
			root_layout.addView(dialog);
			((TextView) dialog.findViewById(R.id.text))
					.setText(R.string.hint_use_settings);
			Button ibtn = (Button) dialog.findViewById(R.id.OK);
			ibtn.setText(R.string.hint_confirm_btn_text);
			ibtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					root_layout.removeView(dialog);
					CameraSettings.getInstance().consumeUserHint(
							CameraSettings.HintBits.HINT_SHOW_IMAGE_SETTINGS);
				}
			});
		} else
			hintShown = false;

		return hintShown;
	}

	/**
	 * Example: the counter goes from 3 to 2, which is still above zero, so multi-shot is armed
	 * with a 12-call delay; going from 1 to 0 disarms it.
	 */
	public void tryToEnableMultiShot() {
		if (CameraWrapper.getInstance().isFullScreencaptured()
				&& (CameraSettings.getInstance().getShotMode() == CameraSettings.EShotMode.SHOT_MODE_MULTI)) {
			// decrements number of captures left for multishot
			if (CameraWrapper.getInstance().cameraCounterDec() > 0) {
					time_between_captures = 12; 
					if(CameraSettings.getInstance().isSelfie()) 
						time_between_captures = 24;
					multi_shot_is_ongoing = true;
			} else
				multi_shot_is_ongoing = false;
		} else
			multi_shot_is_ongoing = false;

	}

	public boolean isMultishotOngoing() {
		return multi_shot_is_ongoing;
	}


	public boolean processMultiShot() {
		// Post-decrement compares the old value, so a delay of 12 fires on the 13th call and then
		// keeps going negative until it is re-armed. The flag is returned whether or not a picture
		// was taken.
		if (((time_between_captures--) == 0) && multi_shot_is_ongoing)
			CameraWrapper.getInstance().takeJPEGPicture();

		return multi_shot_is_ongoing;
	}
}
