/*
 * Shows a MeFragment titled with the user's username, marks the me entry in the left bar as
 * current on each resume, and passes the default menu's refresh item to the fragment.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.MeFragment;
import com.elrenia.photofeed.ui.ElreniaApplication;

public class MeActivity extends BaseSinglePaneActivity {
	
	private ElreniaApplication myApp;
	private MeFragment meFragment = new MeFragment();
	
	@Override
	protected Fragment onCreatePane() {
		// onPostCreate reads myApp, and onPostCreate runs before the first onResume, so the value
		// must be set here.
		myApp = (ElreniaApplication) getApplication();
		return meFragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onSetActionBar(myApp.getElreniaUser().getUsername(), true);
	}

	@Override
	public void onResume() {		
		super.onResume();		
		// Taken again on each resume before the left bar entry is set.
		myApp = (ElreniaApplication) getApplication();
		myApp.setLeftBarCurrent(R.id.leftbar_me);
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
				meFragment.refresh();
			break;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}

}
