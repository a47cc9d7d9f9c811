/*
 * Shows a GenericServiceFragment titled with the service name from the EXTRA_SERVICE extra, passed
 * through UIUtils.asUpperCaseFirstChar, and marks settings in the left bar as current on each
 * resume.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.GenericServiceFragment;
import com.elrenia.photofeed.ui.ElreniaApplication;
import com.elrenia.photofeed.utils.UIUtils;

public class GenericServiceActivity extends BaseSinglePaneActivity {
		
	/**
	 * Callers must put the service name as a string extra under this key, because the title is
	 * built from it.
	 */
	public static final String EXTRA_SERVICE = "service";
	
	@Override
	protected Fragment onCreatePane() {
		return new GenericServiceFragment();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// getExtras returns null for an intent without extras, and this line then throws.
		String sTitle = getIntent().getExtras().getString(GenericServiceActivity.EXTRA_SERVICE);	
		onSetActionBar(UIUtils.asUpperCaseFirstChar(sTitle), false);
	}
	
	@Override
	public void onResume() {
	
		((ElreniaApplication) getApplicationContext()).setLeftBarCurrent(R.id.leftbar_settings);	
		
		super.onResume();
	}
}
