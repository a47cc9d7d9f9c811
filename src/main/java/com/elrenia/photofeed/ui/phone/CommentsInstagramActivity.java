/*
 * Hosts a CommentsInstagramFragment under the comments title and picks its menu by the user's
 * instagram service state: the instagram menu when that state is valid, the default menu
 * otherwise. Refresh and favorite items are passed to the fragment, and refresh shows the action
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
import com.elrenia.photofeed.ui.CommentsInstagramFragment;
import com.elrenia.photofeed.ui.ElreniaApplication;

public class CommentsInstagramActivity extends BaseSinglePaneActivity {
	
	CommentsInstagramFragment commentsInstagramFragment = new CommentsInstagramFragment();
	private Menu mMyMenu;
	private ElreniaApplication myApp;
	
	@Override
	protected Fragment onCreatePane() {
		// onCreateOptionsMenu reads myApp, so it gets a value here from pane creation on, as well
		// as in onResume.
		myApp = (ElreniaApplication) getApplication();
		return commentsInstagramFragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onSetActionBar(getString(R.string.comments_title), false);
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
		boolean state = myApp.getElreniaUser().getService("instagram").isStateValid();
		
	    if (state)
	    	menuInflater.inflate(R.menu.instagram_menu_items, menu);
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
				
				commentsInstagramFragment.refresh();				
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
			
			case R.id.menu_favorite_instagram:
				// This item is handled only when the inflated menu contains it.
				commentsInstagramFragment.favorite();
			break;			
		}
		
		return super.onOptionsItemSelected(item);
	}
}
