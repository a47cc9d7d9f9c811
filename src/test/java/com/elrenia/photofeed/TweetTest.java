/*
 * Checks the tweet composer for a stored item. Mentions in the item's caption prefill the text,
 * the counter shows the characters left, and sending must post a comment on the server, show a
 * toast and finish the screen.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elrenia.photofeed.ui.phone.TweetActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TweetTest extends Harness {

	@Test
	public void tweet() throws Exception {
		synchronized (server.state()) {
			// The caption holds @brunocosta and a detached "@ diegoramos". Both must come out as
			// mentions, each followed by a space.
			server.state().getJSONArray("streams").getJSONObject(0).getJSONArray("items").getJSONObject(1).put("Caption", "New desk with @brunocosta and @ diegoramos");
		}
		signIn();
		Activity a = start(new Intent(app(), TweetActivity.class).putExtra("object_send", CommentsTest.item("tw-31002")).putExtra("extra_message", ""));
		EditText text = (EditText) a.findViewById(R.id.tweet_edittext);
		TextView counter = (TextView) a.findViewById(R.id.tweet_counter);
		assertEquals("@brunocosta @diegoramos ", text.getText().toString());
		// The prefilled "@brunocosta @diegoramos " is 11 + 1 + 11 + 1 = 24 characters, and 140 -
		// 24 = 116.
		assertEquals("116", counter.getText().toString());

		text.setText("@brunocosta nice desk");
		shadowOf(a).clickMenuItem(R.id.menu_tweet);
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.tweet_sent), ShadowToast.getTextOfLatestToast());
		synchronized (server.state()) {
			// The newest comment under this item's key must carry the sent text and the signed-in
			// user's alias.
			JSONArray c = server.state().getJSONObject("comments").getJSONArray("268001000000000002");
			JSONObject last = c.getJSONObject(c.length() - 1);
			assertEquals("@brunocosta nice desk", last.getString("content"));
			assertEquals("analima", last.getJSONObject("user").getString("alias"));
		}
	}
}
