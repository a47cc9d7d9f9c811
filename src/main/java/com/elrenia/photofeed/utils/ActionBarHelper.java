package com.elrenia.photofeed.utils;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Helper class that abstracts away calls to specific action bar APIs
 * on certain older versions of Android.
 * 
 */
public abstract class ActionBarHelper {

	protected Activity mActivity;

	public static ActionBarHelper createInstance(final Activity activity) {
		// Picks the most specific helper for the running platform: API 14 and up get ICS, 11 to 13
		// Honeycomb, older ones the base helper.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new ActionBarHelperICS(activity) :
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new ActionBarHelperHoneycomb(activity) :
			new ActionBarHelperBase(activity);
	}

	protected ActionBarHelper(final Activity activity) {
		mActivity = activity;
	}

	public void onCreate(final Bundle savedInstanceState) {}

	public void onPostCreate(final Bundle savedInstanceState) {}

	/**
	 * Returning true lets the menu be shown; subclasses that keep the menu should still call
	 * super.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) { return true; }

	public abstract void setupSubActivity();

	public void onTitleChanged(final CharSequence title) {}

	public abstract void setupActionBar(CharSequence title, boolean root);

	public abstract void setRefreshActionItemState(boolean refreshing);

	/**
	 * Returns a {@link MenuInflater} for use when inflating menus.
	 *
	 * @param superMenuInflater The default menu inflater, returned unchanged here.
	 */
	public MenuInflater getMenuInflater(final MenuInflater superMenuInflater) { return superMenuInflater; }
}
