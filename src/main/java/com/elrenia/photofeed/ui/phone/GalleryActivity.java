/*
 * Shows a GalleryFragment titled with the name of the Stream passed as the "feed" extra, or with
 * the My faves string when that extra is null. The default menu's refresh item reloads the
 * fragment.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.models.Stream;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.GalleryFragment;

public class GalleryActivity extends BaseSinglePaneActivity {
	
	/**
	 * Created with the activity, so the pane and the refresh handler share one instance.
	 */
	private GalleryFragment galleryFragment = new GalleryFragment();
	
	@Override
	protected Fragment onCreatePane() {
		return galleryFragment;
	}

	/**
	 * The launching intent must carry extras; a null "feed" (My faves before any favorite) titles
	 * the screen My faves.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);	
		Stream myFeed = (Stream) getIntent().getExtras().getSerializable("feed");
		onSetActionBar(myFeed != null ? myFeed.getName() : getString(R.string.leftbar_myfaves), false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.default_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				galleryFragment.refresh();
			break;
		}
		
		// Items other than refresh are left to the base class.
		return super.onOptionsItemSelected(item);
	}

}
