package com.elrenia.photofeed.utils;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.widgets.CustomTextViewTTF;

/**
 *
 * An extension of {@link ActionBarHelper} that provides Android 3.0-specific functionality.
 */
public class ActionBarHelperHoneycomb extends ActionBarHelper {

	/** A reference to Menu to change the "Refresh" action into a progress indicator **/
	private Menu mOptionsMenu;

	/** Progress view shown in place of the "Refresh" item; inflated once and reused **/
	private View mRefreshIndeterminateProgressView = null;

	protected ActionBarHelperHoneycomb(final Activity activity) {
		super(activity);
	}

	/**
	 * Sets the current Menu that can be used to access menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		mOptionsMenu = menu; //keep a reference for setRefreshActionItemState
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows an indeterminate progress view in place of the "Refresh" item while refreshing.
	 */
	@Override
	@TargetApi(11)
	public void setRefreshActionItemState(final boolean refreshing) {
		 // Calls made before the menu exists are dropped, not queued, and nothing here reapplies
		 // them later.
		 if (mOptionsMenu == null) {
	   		//we haven't had onCreateOptionsMenu yet - abort
	    	return;
	    }
	    final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
	    if (refreshItem != null) {
	    	if (refreshing) {
	    		// Inflated once, from the action-bar-themed context so a subclass can change its
	    		// theming; later refreshes reuse the same view.
	    		if (mRefreshIndeterminateProgressView == null) {
	    			final LayoutInflater inflater = (LayoutInflater) getActionBarThemedContext().getSystemService(
	    					Context.LAYOUT_INFLATER_SERVICE);
	    			mRefreshIndeterminateProgressView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
	    		}
	        	refreshItem.setActionView(mRefreshIndeterminateProgressView);
	    	} else {
	        	// Clearing the action view brings back the item's normal icon.
	        	refreshItem.setActionView(null);
	    	}
	    }
	}

	/**
	 * Returns the themed Context for inflating the "Refresh" button
	 *
	 * @return A {@link Context} representing the themed Context
	 */
	protected Context getActionBarThemedContext() {
		// Pre-ICS action bars offer no themed context, so the activity itself is used; the ICS
		// helper overrides this.
		return mActivity;
	}

	@TargetApi(11)
	@Override
	public void setupSubActivity() {
		// The second argument masks the change to the logo and up flags only; passing 0 as the
		// value clears both.
		if (UIUtils.isTablet(mActivity)){
			//tablet: logo with up indicator
			mActivity.getActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP,
					ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP);
		} else {
			//the rest without logo and up indicator
		    mActivity.getActionBar().setDisplayOptions(0, ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP);
		}
	}

	@TargetApi(11)
	@Override
	public void setupActionBar(final CharSequence title, final boolean root) {
		mActivity.getActionBar().setDisplayShowCustomEnabled(true);
		mActivity.getActionBar().setDisplayShowTitleEnabled(false);

		LayoutInflater inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Root screens show the left-menu icon, others the home icon; this version swaps the image
		// on the home view directly.
		if (root) {
			((ImageView)mActivity.findViewById(android.R.id.home)).setImageResource(R.drawable.ic_action_leftmenu);
		} else {
			((ImageView)mActivity.findViewById(android.R.id.home)).setImageResource(R.drawable.ic_action_home);
		}

		//Layout customization
		if (title == null) {
			// With no title, the logo layout stands in for the title hidden above.
			View v = inflator.inflate(R.layout.actionbar_custom_logo, null);
			mActivity.getActionBar().setCustomView(v);
		} else {
			// The title is ellipsized at the end so long text fits the bar.
			View v = inflator.inflate(R.layout.actionbar_custom_text, null);
			((CustomTextViewTTF)v.findViewById(R.id.title_custom)).setText(title);
			((CustomTextViewTTF)v.findViewById(R.id.title_custom)).setEllipsize(TextUtils.TruncateAt.END);
			mActivity.getActionBar().setCustomView(v);
		}
	}
}
