/*
 * Touches reach onInterceptTouchEvent first; once a downward move past the touch slop starts with
 * the content at its top, the container takes the gesture and onTouchEvent scrolls it by half the
 * finger's travel. mState goes from PULL_TO_REFRESH to RELEASE_TO_REFRESH when the reveal exceeds
 * the header height, and back when it drops below. A release in RELEASE_TO_REFRESH moves to
 * REFRESHING, where every touch is ignored until onRefreshComplete.
 */
package com.elrenia.photofeed.ui.widgets.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrenia.photofeed.R;

/**
 * Vertical layout of the header pull_to_refresh_header over a refreshable view. The header sits
 * above the top (negative top padding) and is scrolled into view while the user pulls down from
 * the top of the content; released past its height, it stays shown and the listener is told to
 * refresh, until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	// The header moves half as far as the finger
	private static final float FRICTION = 2.0f;

	private T mRefreshableView;
	private ImageView mHeaderImage;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderText;
	private int mHeaderHeight;
	private Animation mFlipAnimation;
	private Animation mReverseFlipAnimation;

	private int mState = PULL_TO_REFRESH;
	private int mTouchSlop;
	/**
	 * mInitialMotionY is the touch-down position the scroll distance is measured from;
	 * mLastMotionY is the latest recorded position, used for the slop test and by pullEvent.
	 */
	private float mInitialMotionY;
	private float mLastMotionY;
	/**
	 * True from the slop crossing until the gesture ends; while true, onInterceptTouchEvent takes
	 * the events away from the content.
	 */
	private boolean mIsBeingDragged = false;

	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		View header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mRefreshableView = createRefreshableView(context, attrs);
		// Zero height with weight 1 makes the content fill whatever height the header leaves.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		// Turns the arrow upside down around its center; fillAfter keeps it turned after the 150
		// ms run, and the reverse animation turns it back.
		mFlipAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mFlipAnimation.setInterpolator(new LinearInterpolator());
		mFlipAnimation.setDuration(150);
		mFlipAnimation.setFillAfter(true);
		mReverseFlipAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
		mReverseFlipAnimation.setDuration(150);
		mReverseFlipAnimation.setFillAfter(true);

		// Hide the header above the top
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Measured unconstrained because the header is not laid out yet; this height is both the
		// hidden offset and the pull threshold.
		mHeaderHeight = header.getMeasuredHeight();
		setPadding(getPaddingLeft(), -mHeaderHeight, getPaddingRight(), getPaddingBottom());

		resetHeader();
	}

	/**
	 * The view that shows the content, added below the header.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * True when the content is at its top, so a pull down means refresh.
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Hides the header again once the refresh has finished.
	 */
	public final void onRefreshComplete() {
		// Acts only once the header has left PULL_TO_REFRESH; scrollTo(0, 0) hides the header
		// again under the negative padding.
		if (mState != PULL_TO_REFRESH) {
			resetHeader();
			scrollTo(0, 0);
		}
	}

	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, the content keeps every touch, so the header cannot be pulled again.
		if (mState == REFRESHING) return false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isReadyForPull()) {
					// Both positions start at the touch-down point; nothing is recorded when the
					// content is not at its top.
					mLastMotionY = mInitialMotionY = event.getY();
					mIsBeingDragged = false;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				checkForPull(event.getY());
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsBeingDragged = false;
				break;
		}

		// Returning true cancels the content's touch and sends the rest of the gesture to
		// onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if (mState == REFRESHING) return false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isReadyForPull()) {
					mLastMotionY = mInitialMotionY = event.getY();
					// Claiming the down event keeps the later moves of this gesture coming here.
					return true;
				}
				return false;
			case MotionEvent.ACTION_MOVE:
				// Touches the content did not take come here without passing the interception
				checkForPull(event.getY());
				if (mIsBeingDragged) {
					mLastMotionY = event.getY();
					pullEvent();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mIsBeingDragged) {
					mIsBeingDragged = false;

					// Released past the threshold, the header stays open until the listener's side
					// calls onRefreshComplete; otherwise it is hidden at once.
					if (mState == RELEASE_TO_REFRESH) {
						setRefreshingInternal();
						mOnRefreshListener.onRefresh();
					} else {
						scrollTo(0, 0);
					}
					return true;
				}
				break;
		}

		return false;
	}

	/**
	 * Only a move down past the touch slop, with the content at its top, starts a pull.
	 */
	private void checkForPull(float y) {
		// The slop is measured from mLastMotionY, which stays at the touch-down point until the
		// drag starts.
		if (!mIsBeingDragged && isReadyForPull() && y - mLastMotionY > mTouchSlop) {
			mLastMotionY = y;
			mIsBeingDragged = true;
		}
	}

	/**
	 * Moves the header with the finger and flips the label and arrow at the header's height.
	 */
	private void pullEvent() {
		// Upward travel is clamped to 0 so the content never scrolls past its top; e.g. down at
		// 100, now at 300 gives -200 / 2 = -100, past a header 80 high.
		final int newHeight = Math.round(Math.min(mInitialMotionY - mLastMotionY, 0) / FRICTION);
		scrollTo(0, newHeight);

		if (mState == PULL_TO_REFRESH && mHeaderHeight < Math.abs(newHeight)) {
			mState = RELEASE_TO_REFRESH;
			mHeaderText.setText(R.string.pull_to_refresh_release_label);
			mHeaderImage.clearAnimation();
			mHeaderImage.startAnimation(mFlipAnimation);
		} else if (mState == RELEASE_TO_REFRESH && mHeaderHeight >= Math.abs(newHeight)) {
			mState = PULL_TO_REFRESH;
			mHeaderText.setText(R.string.pull_to_refresh_pull_label);
			mHeaderImage.clearAnimation();
			mHeaderImage.startAnimation(mReverseFlipAnimation);
		}
	}

	private void setRefreshingInternal() {
		mState = REFRESHING;
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		mHeaderImage.clearAnimation();
		mHeaderImage.setVisibility(View.INVISIBLE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		// Scrolls by exactly the header height so the whole header shows while refreshing,
		// whatever the finger's last position.
		scrollTo(0, -mHeaderHeight);
	}

	private void resetHeader() {
		// Puts the arrow back and hides the progress; the scroll position is left to the caller.
		mState = PULL_TO_REFRESH;
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		mHeaderImage.clearAnimation();
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
	}
}
