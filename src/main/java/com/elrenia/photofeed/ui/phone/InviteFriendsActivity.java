/*
 * Hosts an InviteFriendsFragment under the invite friends title and passes its menu's search item
 * to that fragment.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.InviteFriendsFragment;

public class InviteFriendsActivity extends BaseSinglePaneActivity {
	
	private InviteFriendsFragment inviteFriendsFragment;
	
	@Override
	protected Fragment onCreatePane() {
		// The field is null until the pane is created here, and the search handler depends on it.
		inviteFriendsFragment = new InviteFriendsFragment();
		return inviteFriendsFragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onSetActionBar(getString(R.string.menu_invite_friends), false);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.friends_menu_items, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    
    	switch (item.getItemId()) {
		    
			case R.id.menu_search:
				// Other items are left to the base class.
				inviteFriendsFragment.search();
			break;
    	}
	    
	    return super.onOptionsItemSelected(item);
	}
}
