/*
 * Hosts a SettingsWebViewFragment, titles the action bar from the extra_title extra, keeps the
 * settings left-bar entry current and finishes on back.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.ElreniaApplication;
import com.elrenia.photofeed.ui.SettingsWebViewFragment;

public class SettingsWebViewActivity extends BaseSinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return new SettingsWebViewFragment();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		// getExtras is dereferenced directly, so this activity must be started with extras, as
		// onWebView and onLikedElrenia do. False is passed where the top-level screens pass true.
		onSetActionBar(getIntent().getExtras().getString("extra_title"), false);
	}

	@Override
	public void onResume() {
		super.onResume();
		((ElreniaApplication)getApplication()).setLeftBarCurrent(R.id.leftbar_settings);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
