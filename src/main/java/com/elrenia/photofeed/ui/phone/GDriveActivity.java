/*
 * Shows a new GDriveFragment under the settings gdrive title and marks the settings entry in the
 * left bar as current on each resume.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.GDriveFragment;
import com.elrenia.photofeed.ui.ElreniaApplication;

public class GDriveActivity extends BaseSinglePaneActivity {
		
	@Override
	protected Fragment onCreatePane() {
		return new GDriveFragment();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onSetActionBar(getString(R.string.settings_gdrive), false);
	}

	@Override
	public void onResume() {
		((ElreniaApplication) getApplicationContext()).setLeftBarCurrent(R.id.leftbar_settings);	
		super.onResume();		
	}
}
