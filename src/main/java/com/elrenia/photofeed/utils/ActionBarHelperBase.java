/*
 * Gives older devices a compat action bar through the window's custom title feature. onCreate must
 * run before the content view is set and onPostCreate after it, and the title and refresh calls
 * only find their views once onPostCreate has installed actionbar_compat.
 */
package com.elrenia.photofeed.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elrenia.photofeed.R;

/**
 * A class that implements the action bar pattern for pre-Honeycomb devices: a custom title bar
 * (layout actionbar_compat) with the title and a refresh item.
 */
public class ActionBarHelperBase extends ActionBarHelper {

	protected ActionBarHelperBase(final Activity activity) {
		super(activity);
	}

	/**{@inheritDoc}*/
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Must come before the activity sets its content view.
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	}

	/**{@inheritDoc}*/
	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		// Only valid because onCreate requested FEATURE_CUSTOM_TITLE earlier.
		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar_compat);
	}

	@Override
	public void setupSubActivity() {
	}

	/**
	 * Sets only the title text, and needs the bar installed by onPostCreate, since the title view
	 * comes from actionbar_compat.
	 */
	@Override
	public void setupActionBar(final CharSequence title, final boolean root) {
		((TextView) mActivity.findViewById(R.id.actionbar_compat_title)).setText(title);
	}

	/**
	 * Shows the progress in place of the refresh item while refreshing.
	 */
	@Override
	public void setRefreshActionItemState(final boolean refreshing) {
		View refreshButton = mActivity.findViewById(R.id.actionbar_compat_item_refresh);
		View refreshIndicator = mActivity.findViewById(R.id.actionbar_compat_item_refresh_progress);

		// Calls made before onPostCreate, when the bar is not there yet, are dropped.
		if (refreshButton == null || refreshIndicator == null) {
			return;
		}
		// The two views swap, so exactly one of the refresh item and its progress is shown.
		refreshButton.setVisibility(refreshing ? View.GONE : View.VISIBLE);
		refreshIndicator.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}
}
