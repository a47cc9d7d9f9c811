/*
 * Hosts a MyFeedsFragment as the only pane of a phone screen and marks the my-feeds entry as
 * current in the application's left bar on each resume. It adds an options menu whose invite item
 * logs an analytics event and then opens the invite-friends screen. Back closes the activity
 * directly.
 */
package com.elrenia.photofeed.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.MyFeedsFragment;
import com.elrenia.photofeed.ui.ElreniaApplication;

public class MyFeedsActivity extends BaseSinglePaneActivity {

	/**
	 * Assigned in onCreatePane and again in onResume; showInviteFriends dereferences it.
	 */
	private ElreniaApplication myApp = null;

	@Override
	protected Fragment onCreatePane() {
		myApp = (ElreniaApplication) getApplication();
		return new MyFeedsFragment();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A null title is passed here. The top-level screens pass true as the second argument,
		// while the web view and tweet screens pass false.
		onSetActionBar(null, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		myApp = (ElreniaApplication) getApplication();
		myApp.setLeftBarCurrent(R.id.leftbar_myfeeds);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.myfeeds_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity and consumes the event, so the base class never sees the
		// key.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.menu_invite:
			showInviteFriends(); break;
		}
		// The invite case still falls through to the base handler, and its return value is passed
		// on for every item.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Takes a View so it can serve as a layout click handler. It opens settings through the base
	 * class's openActivityOrFragment.
	 */
	public void onSettings(View v){
		Intent intent = new Intent(this, SettingsActivity.class);
		openActivityOrFragment(intent);
	}
	
	private void showInviteFriends() {
		Intent intent = new Intent(this, InviteFriendsActivity.class);
		myApp.getMixPanel().trackMixPanelEvent("invite_friends_section", null);
		openActivityOrFragment(intent);
	}

}
