/*
 * Draws a row of page dots for a ViewPager. setViewPager makes the indicator the pager's
 * page-change listener, and every event is also passed on to an optional listener of its own. The
 * events update the current page, scroll offset and scroll state, and onDraw turns them into
 * positions, with circles three radii apart along a horizontal or vertical row, optionally
 * centered. Without snap the filled dot slides with the scroll; with snap it moves only when a
 * page is selected. onMeasure sizes the view to fit every circle unless the layout fixes the size.
 */
package com.elrenia.photofeed.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.elrenia.photofeed.R;

/**
 * Draws one circle per page of the bound ViewPager; the current page's circle is filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	/**
	 * Radius in pixels from the style; every spacing below is a multiple of it.
	 */
	private float mRadius;
	private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private int mCurrentPage;
	/**
	 * The page the filled dot rests on in snap mode; it changes only on selection, setCurrentItem
	 * or notifyDataSetChanged.
	 */
	private int mSnapPage;
	/**
	 * Fraction from 0 to 1 of the way from mCurrentPage to the next page, as the ViewPager reports
	 * it.
	 */
	private float mPageOffset;
	private int mScrollState;
	private int mOrientation;
	private boolean mCentered;
	private boolean mSnap;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		// The style attribute is the default style, so a theme can set every attribute; the
		// resource defaults apply where neither the layout nor the theme does.
		super(context, attrs, R.attr.pixCirclePageIndicatorStyle);

		final Resources res = getResources();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, R.attr.pixCirclePageIndicatorStyle, 0);

		mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, res.getBoolean(R.bool.default_circle_indicator_centered));
		mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, res.getInteger(R.integer.default_circle_indicator_orientation));
		mPaintPageFill.setStyle(Paint.Style.FILL);
		mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, res.getColor(R.color.default_circle_indicator_page_color)));
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, res.getColor(R.color.default_circle_indicator_stroke_color)));
		mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, res.getColor(R.color.default_circle_indicator_fill_color)));
		mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius, res.getDimension(R.dimen.default_circle_indicator_radius));
		mSnap = a.getBoolean(R.styleable.CirclePageIndicator_snap, res.getBoolean(R.bool.default_circle_indicator_snap));

		// A TypedArray is pooled and must be recycled once it has been read.
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mViewPager == null) return;
		// Needs a pager with an adapter set; with no pager nothing is drawn.
		final int count = mViewPager.getAdapter().getCount();
		if (count == 0) return;

		// "Long" runs along the row of circles, "short" across it
		int longSize, longPaddingBefore, longPaddingAfter, shortPaddingBefore;
		if (mOrientation == LinearLayout.HORIZONTAL) {
			longSize = getWidth();
			longPaddingBefore = getPaddingLeft();
			longPaddingAfter = getPaddingRight();
			shortPaddingBefore = getPaddingTop();
		} else {
			longSize = getHeight();
			longPaddingBefore = getPaddingTop();
			longPaddingAfter = getPaddingBottom();
			shortPaddingBefore = getPaddingLeft();
		}

		final float threeRadius = mRadius * 3;
		final float shortOffset = shortPaddingBefore + mRadius;
		float longOffset = longPaddingBefore + mRadius;
		if (mCentered) {
			// Shifts by half the free space minus half the row: width 300, no padding, radius 4
			// and 5 pages give longOffset = 4 + 150 - 30 = 124.
			longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
		}

		// Every page's circle
		float pageFillRadius = mRadius;
		if (mPaintStroke.getStrokeWidth() > 0) {
			// The fill stops at the inner edge of the stroke, which is drawn centered on mRadius.
			pageFillRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
		}
		for (int i = 0; i < count; i++) {
			float drawLong = longOffset + (i * threeRadius);
			float dX = mOrientation == LinearLayout.HORIZONTAL ? drawLong : shortOffset;
			float dY = mOrientation == LinearLayout.HORIZONTAL ? shortOffset : drawLong;
			if (mPaintPageFill.getAlpha() > 0) {
				canvas.drawCircle(dX, dY, pageFillRadius, mPaintPageFill);
			}
			// The stroke is drawn only when a positive stroke width has shrunk the fill radius.
			if (pageFillRadius != mRadius) {
				canvas.drawCircle(dX, dY, mRadius, mPaintStroke);
			}
		}

		// The current page, following the scroll unless snapping
		float cx = (mSnap ? mSnapPage : mCurrentPage) * threeRadius;
		if (!mSnap) {
			cx += mPageOffset * threeRadius;
		}
		float dX = mOrientation == LinearLayout.HORIZONTAL ? longOffset + cx : shortOffset;
		float dY = mOrientation == LinearLayout.HORIZONTAL ? shortOffset : longOffset + cx;
		canvas.drawCircle(dX, dY, mRadius, mPaintFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mOrientation == LinearLayout.HORIZONTAL) {
			setMeasuredDimension(measureLong(widthMeasureSpec, getPaddingLeft() + getPaddingRight()), measureShort(heightMeasureSpec, getPaddingTop() + getPaddingBottom()));
		} else {
			setMeasuredDimension(measureShort(widthMeasureSpec, getPaddingLeft() + getPaddingRight()), measureLong(heightMeasureSpec, getPaddingTop() + getPaddingBottom()));
		}
	}

	/**
	 * Along the row: every circle plus a radius between each two.
	 */
	private int measureLong(int measureSpec, int padding) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// With EXACTLY, or before a pager is set, the given size is used; setViewPager calls
		// requestLayout, so this is measured again once a pager exists.
		if (specMode == MeasureSpec.EXACTLY || mViewPager == null) {
			return specSize;
		}
		final int count = mViewPager.getAdapter().getCount();
		// Five pages of radius 4 with no padding give 5*8 + 4*4 + 1 = 57 px.
		int result = (int) (padding + (count * 2 * mRadius) + (count - 1) * mRadius + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * Across the row: one circle.
	 */
	private int measureShort(int measureSpec, int padding) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		int result = (int) (2 * mRadius + padding + 1);
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	public void setViewPager(ViewPager view) {
		mViewPager = view;
		// Replaces any listener already on the pager; a caller that still needs page events
		// registers through setOnPageChangeListener.
		mViewPager.setOnPageChangeListener(this);
		// The page count can change the measured length, so this asks for a new layout as well as
		// a redraw.
		requestLayout();
		invalidate();
	}

	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	public void setCurrentItem(int item) {
		// Uses mViewPager, so it must be called after setViewPager.
		mViewPager.setCurrentItem(item);
		mCurrentPage = item;
		mSnapPage = item;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void notifyDataSetChanged() {
		// Call after the adapter's page count or current page changes; both tracked pages reset to
		// the pager's current item.
		mCurrentPage = mViewPager.getCurrentItem();
		mSnapPage = mCurrentPage;
		requestLayout();
		invalidate();
	}

	public void onPageScrollStateChanged(int state) {
		mScrollState = state;

		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();

		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	public void onPageSelected(int position) {
		// Without snap, a selection during a drag or settle is skipped here because onPageScrolled
		// already tracks the position; when the pager is idle it is applied at once.
		if (mSnap || mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mCurrentPage = position;
			mSnapPage = position;
			invalidate();
		}

		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}
}
