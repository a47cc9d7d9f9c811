/*
 * Hosts a TweetFragment whose sendTweet runs from the tweet menu item, and titles the action bar
 * with the twitter screen name. That name comes from the twitter service's access token, which is
 * parsed as JSON. Back finishes the activity.
 */
package com.elrenia.photofeed.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.facebook.android.Util;
import com.elrenia.photofeed.R;
import com.elrenia.photofeed.ui.BaseSinglePaneActivity;
import com.elrenia.photofeed.ui.ElreniaApplication;
import com.elrenia.photofeed.ui.TweetFragment;

import org.json.JSONException;

public class TweetActivity extends BaseSinglePaneActivity {

	/**
	 * Kept from onCreatePane so the menu handler can call sendTweet on it.
	 */
	TweetFragment tweetFragment = null;

	@Override
	protected Fragment onCreatePane() {
		tweetFragment = new TweetFragment();
		return tweetFragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);

		try {

			// The access token string is parsed as a JSON object and its screen_name field becomes
			// the title. If parsing or the lookup throws JSONException, the trace is printed and
			// onSetActionBar is never called.
			String sScreenName = Util.parseJson(((ElreniaApplication)getApplication()).getElreniaUser().getService("twitter").getAccessToken()).getString("screen_name"); 

			onSetActionBar(sScreenName, false);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tweet_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menu_tweet:
			// The tweet case still falls through to the base handler, whose result is returned.
			tweetFragment.sendTweet(); break;
		}
		return super.onOptionsItemSelected(item);
	}

}
