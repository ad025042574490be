/*
 * Builds a grid of thumbnails for the paths that CameraCapture's loadPhotoconFiles returns. Each
 * file is decoded at reduced scale when its cell is shown, and the grid is added on top of the
 * surfaceView frame.
 */
package com.jalvotix.photocon;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Shows the pictures stored by the app as a grid of thumbnails in place of
 * the camera preview
 */

public class PhotosGridUI {

	/**
	 * The decoder keeps one pixel in eight per side, so a 4000x3000 photo decodes to 500x375.
	 */
	private static final int THUMBNAIL_SAMPLE_SIZE = 8;

	public PhotosGridUI(final Activity activity) {
		GridView grid = new GridView(activity);
		grid.setNumColumns(GridView.AUTO_FIT);
		// Resource id 0 is never used, since getView builds its own views.
		grid.setAdapter(new ArrayAdapter<String>(activity, 0,
				CameraCapture.getInstance().loadPhotoconFiles()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = (convertView == null) ? new ImageView(activity)
						: (ImageView) convertView;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = THUMBNAIL_SAMPLE_SIZE;
				view.setImageBitmap(BitmapFactory.decodeFile(getItem(position), options));
				view.setTag(getItem(position));
				return view;
			}
		});
		((FrameLayout) activity.findViewById(R.id.surfaceView)).addView(grid);
	}
}
