/*
 * Hosts a CommentsTwitterFragment with an empty title and picks its menu by the user's twitter
 * service state: the twitter reply menu when that state is valid, the default menu otherwise.
 * Refresh, favorite and retweet items are passed to the fragment, and refresh shows the action
 * bar's refresh state for one second.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.CommentsTwitterFragment;
import com.elrenia.photofeed.ui.ElreniaApplication;

public class CommentsTwitterActivity extends BaseSinglePaneActivity {
	
	CommentsTwitterFragment commentsTwitterFragment = new CommentsTwitterFragment();
	private Menu mMyMenu;
	private ElreniaApplication myApp;
	
	@Override
	protected Fragment onCreatePane() {
		// onCreateOptionsMenu reads myApp, so it gets a value here from pane creation on, as well
		// as in onResume.
		myApp = (ElreniaApplication) getApplication();
		return commentsTwitterFragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onSetActionBar("", false);
	}


	@Override
	public void onResume() {
		super.onResume();
		myApp = (ElreniaApplication) getApplication();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    
		// The state is read each time the menu is created, so a later change shows only once the
		// menu is built again.
		boolean state = myApp.getElreniaUser().getService("twitter").isStateValid();
		
	    if (state)
	    	menuInflater.inflate(R.menu.twitter_reply_menu_items, menu);
		else
			menuInflater.inflate(R.menu.default_menu_items, menu);
	    
	    mMyMenu = menu;

	    return super.onCreateOptionsMenu(menu);
	}

	public Menu getMenu() {
	    return mMyMenu;
	}
		
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
			
		switch (item.getItemId()) {
		
			case R.id.menu_refresh:
				
				commentsTwitterFragment.refresh();				
				getActionBarHelper().setRefreshActionItemState(true);
				// The refresh state is cleared after a fixed 1000 ms, not when the fragment
				// finishes.
				getWindow().getDecorView().postDelayed(
					new Runnable() {
						public void run() {
							getActionBarHelper().setRefreshActionItemState(false);
						}
					}, 1000
				);
			break;
			
			case R.id.menu_favorite_twitter:
				commentsTwitterFragment.favorite();
			break;
			
			case R.id.menu_retweet:
				commentsTwitterFragment.retweet();
			break;		
		}
		
		return super.onOptionsItemSelected(item);
	}
}
