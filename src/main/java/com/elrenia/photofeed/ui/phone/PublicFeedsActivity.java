/*
 * Hosts a PublicFeedsFragment as the only pane, titles the action bar with the public-feeds string
 * and marks the public-feeds left-bar entry as current.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.ElreniaApplication;
import com.elrenia.photofeed.ui.PublicFeedsFragment;

public class PublicFeedsActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new PublicFeedsFragment();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		onSetActionBar(getString(R.string.leftbar_public_feeds), true);
	}

	@Override
	public void onResume() {
		((ElreniaApplication) getApplication()).setLeftBarCurrent(R.id.leftbar_public_feeds);
		// The left-bar entry is set on the line above, before super.onResume runs, which is the
		// reverse of the order in MyFeedsActivity.
		super.onResume();
	}

}
