/*
 * Hosts a CommentsFragment in a single pane under the comments title and passes the menu's refresh
 * and like items to that fragment. Refresh also shows the action bar's refresh state for one
 * second.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.CommentsFragment;

public class CommentsActivity extends BaseSinglePaneActivity {
	
	/**
	 * Created along with the activity, so the pane and the menu handler share one instance.
	 */
	CommentsFragment commentsFragment = new CommentsFragment();
	private Menu mMyMenu;

	@Override
	protected Fragment onCreatePane() {
		return commentsFragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onSetActionBar(getString(R.string.comments_title), false);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.facebook_menu_items, menu);

	    // Kept so getMenu can hand the inflated menu to callers; it is null until the menu is
	    // created.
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
				commentsFragment.refresh();				
				
				getActionBarHelper().setRefreshActionItemState(true);
				// The refresh state is cleared after a fixed 1000 ms, not when the fragment's
				// refresh finishes.
				getWindow().getDecorView().postDelayed(
					new Runnable() {
						public void run() {
							getActionBarHelper().setRefreshActionItemState(false);
						}
					}, 1000
				);
			break;
			
			case R.id.menu_like:
				commentsFragment.like();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
