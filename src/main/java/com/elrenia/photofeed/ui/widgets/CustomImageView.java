package com.elrenia.photofeed.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrenia.photofeed.utils.UIUtils;

/**
 * Clips its content to rounded corners; an "overlay" layout attribute containing "true" adds a
 * dark tint.
 */
public class CustomImageView  extends ImageView{

	private static final String sScheme = "http://schemas.android.com/apk/res/com.elrenia.photofeed";
	private static final String sAttribute = "overlay";
	
	private String sOverlay = "false";
	private final Path clipPath = new Path();
	private RectF rect = null;
	private Rect rec = null;
	final int color = 0xff424242;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	

	//Inflate.
	public CustomImageView(Context context,  AttributeSet attrs) {
		super(context,  attrs);

		// Only the inflation constructor exists, so attrs must be non-null; the value is null when
		// the attribute is omitted.
		sOverlay = attrs.getAttributeValue(sScheme, sAttribute);
		
	}


	
	@Override
	protected void onDraw(Canvas canvas) {

		
		// Bounds are taken at the first draw, and again whenever the size has changed.
		if (rect == null || rect.right != getWidth() || rect.bottom != getHeight()) {
			int w = getWidth();
			int h = getHeight();

			rect = new RectF(0, 0, w, h);
		}

		try {
			final float rx = 8;
			final float ry = 8;
			// The path holds only the current bounds.
			clipPath.reset();
			clipPath.addRoundRect(rect, rx, ry, Path.Direction.CW);
			canvas.clipPath(clipPath);
			
			super.onDraw(canvas);
			
			if (sOverlay != null && sOverlay.trim().contains("true")) { 
				// Alpha 0x40 is about 25% black, drawn over the image so it darkens it.
				canvas.drawARGB(0x40, 0x00, 0x00, 0x00);
			}
		} catch (Exception e) { 
			
			// Clipping failed: draw a rounded copy of the bitmap instead
			Drawable drawable = getDrawable();
			// Only a BitmapDrawable has a bitmap to round; anything else, or none, is drawn as is.
			Bitmap  bt = drawable instanceof BitmapDrawable ? ((BitmapDrawable)drawable).getBitmap() : null;
			
			if(bt != null){
				Bitmap b = UIUtils.getRoundedCornerBitmap(bt,4);
				Bitmap bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
				
				canvas.drawARGB(0, 255, 255, 255);
		        rec = new Rect(0, 0, b.getWidth(), b.getHeight());
		        canvas.drawRoundRect(rect, 8, 8, paint);
		        canvas.drawBitmap(bitmap, rec, rect, paint);
			}else{
				super.onDraw(canvas);
			}
		}
	}
}
