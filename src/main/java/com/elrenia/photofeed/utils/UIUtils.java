/*
 * Small stateless helpers for text, screen size and bitmaps, each working only on its arguments.
 */
package com.elrenia.photofeed.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * An assortment of UI helpers.
 */
public class UIUtils {

	/**
	 * "twitter" becomes "Twitter".
	 */
	public static String asUpperCaseFirstChar(final String target) {
		// target must hold at least one character; toUpperCase uses the default locale.
		return target.substring(0, 1).toUpperCase() + target.substring(1);
	}

	/**
	 * Large and extra large screens count as tablets.
	 */
	public static boolean isTablet(Context context) {
		// The masked size values are ordered, so extra large screens pass too.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Returns a copy of the bitmap with its corners rounded by the given radius in pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		// A fresh ARGB_8888 bitmap, so the cut corners can be transparent; the input is left as it
		// was.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Clears the canvas to fully transparent, then paints the rounded rectangle as the opaque
		// mask.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// Only the bitmap's pixels inside the rounded rectangle are kept.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}
