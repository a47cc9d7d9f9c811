/*
 * Screenshots the current activity's window into a static bitmap, trimmed of the status bar area,
 * and stores the given width beside it for the getters to hand out later. The state is
 * process-wide and overwritten by each prepare call; before the first call the getters return null
 * and 0.
 */
package com.elrenia.photofeed.ui.widgets;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Keeps a picture of the screen the left menu slides out from, and the width of it that stays
 * visible beside the menu. MenuActivity shows the picture as the menu's cover.
 */
public class SlideoutActivity {

	private static Bitmap sCoverBitmap = null;
	private static int sWidth = 0;

	/**
	 * Draws the activity's whole window: its decor view, the root of the view with the given id
	 * (the compat action bar) as well as of the platform action bar.
	 */
	public static void prepare(Activity activity, int viewId, int width) {
		View oView = activity.getWindow().getDecorView();

		// The decor view must already be laid out, since Bitmap.createBitmap rejects a zero width
		// or height.
		Bitmap oSource = Bitmap.createBitmap(oView.getWidth(), oView.getHeight(), Bitmap.Config.ARGB_8888);
		oView.draw(new Canvas(oSource));

		// The status bar is left out, as the menu is drawn below it.
		Rect oFrame = new Rect();
		oView.getWindowVisibleDisplayFrame(oFrame);
		if (oFrame.top > 0) {
			sCoverBitmap = Bitmap.createBitmap(oSource, 0, oFrame.top, oSource.getWidth(), oSource.getHeight() - oFrame.top);
		} else {
			sCoverBitmap = oSource;
		}
		sWidth = width;
	}

	public static Bitmap getCoverBitmap() {
		return sCoverBitmap;
	}

	public static int getCoverWidth() {
		return sWidth;
	}
}
