/*
 * Adapts the Honeycomb helper to Android 4.0 action bar APIs. Refresh handling is inherited, but
 * its progress view is inflated from the action bar's themed context. setupActionBar enables the
 * home button and picks its icon with setIcon.
 */
package com.elrenia.photofeed.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;

/**
 * An extension of {@link ActionBarHelper} that provides Android 4.0-specific functionality.
 *
 */
public class ActionBarHelperICS extends ActionBarHelperHoneycomb {

	protected ActionBarHelperICS(final Activity activity) {
		super(activity);
	}

	@TargetApi(14)
	@Override
	protected Context getActionBarThemedContext() {
		// The inherited setRefreshActionItemState inflates its progress view once from this
		// context, so the view follows the action bar theme.
		return mActivity.getActionBar().getThemedContext();
	}

	@TargetApi(14)
	@Override
	public void setupActionBar(final CharSequence title, final boolean root) {
		mActivity.getActionBar().setHomeButtonEnabled(true);
		mActivity.getActionBar().setDisplayShowCustomEnabled(true);
		mActivity.getActionBar().setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Home, left menu icon customization
		if (root) {
			mActivity.getActionBar().setIcon(R.drawable.ic_action_leftmenu);
		} else {
			mActivity.getActionBar().setIcon(R.drawable.ic_action_home);
		}

		//Layout customization
		if (title == null) {
			View v = inflator.inflate(R.layout.actionbar_custom_logo, null);
			// With a null title, the left-menu icon is set again, replacing the home icon chosen
			// above even when root is false.
			mActivity.getActionBar().setIcon(R.drawable.ic_action_leftmenu);
			mActivity.getActionBar().setCustomView(v);
		} else {
			View v = inflator.inflate(R.layout.actionbar_custom_text, null);
			((CustomTextViewTTF)v.findViewById(R.id.title_custom)).setText(title);
			((CustomTextViewTTF)v.findViewById(R.id.title_custom)).setEllipsize(TextUtils.TruncateAt.END);
			mActivity.getActionBar().setCustomView(v);
		}
	}
}
