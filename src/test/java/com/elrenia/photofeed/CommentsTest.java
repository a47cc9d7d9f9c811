/*
 * Drives the comment screens against the test server's JSON state, which every test reads and
 * edits under that object's own lock. Each test opens a screen for an item taken from the server's
 * streams and waits until the likes gallery and comment list have adapters with the expected rows.
 * It then posts comments and toggles likes or shares, and checks both the on-screen counters and
 * the lists kept in the server state.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.elrenia.photofeed.models.Item;
import com.elrenia.photofeed.ui.phone.CommentsActivity;
import com.elrenia.photofeed.ui.phone.CommentsInstagramActivity;
import com.elrenia.photofeed.ui.phone.CommentsTwitterActivity;
import com.elrenia.photofeed.ui.phone.TweetActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CommentsTest extends Harness {

	/** The item as the server's items answer gives it (with CommentCount and real URLs). */
	static Item item(String id) throws Exception {
		// Scans every stream's items for the matching ObjectID; the {BASE} marker is swapped for
		// the server URL in the raw JSON text, and a missing id fails the test.
		synchronized (server.state()) {
			JSONArray streams = server.state().getJSONArray("streams");
			for (int i = 0; i < streams.length(); i++) {
				JSONArray items = streams.getJSONObject(i).optJSONArray("items");
				for (int j = 0; items != null && j < items.length(); j++)
					if (items.getJSONObject(j).getString("ObjectID").equals(id))
						return new Item(new JSONObject(items.getJSONObject(j).toString().replace("{BASE}", server.url())).put("CommentCount", 0));
			}
		}
		throw new AssertionError(id);
	}

	static Activity open(Class<?> cls, String id, String owner) throws Exception {
		signIn();
		// object_send carries the item and object_owner the owner id the screen is opened for.
		return start(new Intent(app(), cls).putExtra("object_send", item(id)).putExtra("object_owner", owner));
	}

	static int count(String kind, String key) {
		synchronized (server.state()) {
			// The kind object must exist in the state; a key with no list counts as 0.
			JSONArray a = server.state().optJSONObject(kind).optJSONArray(key);
			return a == null ? 0 : a.length();
		}
	}

	static int rows(Activity a, int id) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(id);
		// -1 while no adapter is set, so a wait for 0 rows only passes once the list has loaded
		// empty.
		return v.getAdapter() == null ? -1 : v.getAdapter().getCount();
	}

	static String row(Activity a, int pos) {
		AdapterView<?> v = (AdapterView<?>) a.findViewById(R.id.commentsListView);
		// Only the first text found in a freshly built row view is compared.
		return texts(v.getAdapter().getView(pos, null, v)).get(0);
	}

	static void post(Activity a, String s) {
		((EditText) a.findViewById(R.id.comment_edittext)).setText(s);
		a.findViewById(R.id.comment_button_post).performClick();
		waitFor(() -> true);
	}

	@Test
	public void facebook() throws Exception {
		Activity a = open(CommentsActivity.class, "pub-34001", "0");
		// Waits until both lists have loaded one row each before reading the counters.
		waitFor(() -> rows(a, R.id.likesGallery) == 1 && rows(a, R.id.commentsListView) == 1);
		assertEquals(" (1)", text(a, R.id.comments_favorite_text));
		assertEquals(" (1)", text(a, R.id.comments_facebook_text));
		assertEquals("Carla Dias I was there last week", row(a, 0));

		// The new row, the counter and the cleared box are checked straight after the click; the
		// server's copy is waited for afterwards.
		post(a, "Nice market");
		assertEquals("Ana Lima Nice market", row(a, 1));
		assertEquals(" (2)", text(a, R.id.comments_facebook_text));
		assertEquals("", text(a, R.id.comment_edittext));
		waitFor(() -> count("comments", "5002001") == 2);

		// Liking toggles: the first click raises the counter from 1 to 2 and the second lowers it
		// back, each mirrored in the server's likes list.
		shadowOf(a).clickMenuItem(R.id.menu_like);
		assertEquals(" (2)", text(a, R.id.comments_favorite_text));
		waitFor(() -> count("likes", "5002001") == 2);
		shadowOf(a).clickMenuItem(R.id.menu_like);
		assertEquals(" (1)", text(a, R.id.comments_favorite_text));
		waitFor(() -> count("likes", "5002001") == 1);

		// The comment is added only on the server, so only the refresh menu item can bring the
		// list to 3 rows.
		synchronized (server.state()) {
			server.state().getJSONObject("comments").getJSONArray("5002001").put(new JSONObject(
					"{id:'c-x', content:'Later', date:1354530000, user:{real_name:'Diego Ramos', alias:'Diego Ramos', profile_pic:''}}"));
		}
		shadowOf(a).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> rows(a, R.id.commentsListView) == 3);
		assertEquals(" (3)", text(a, R.id.comments_facebook_text));
	}

	@Test
	public void blankCommentIsNotPosted() throws Exception {
		Activity a = open(CommentsActivity.class, "gd-33001", "1000042");
		// This item starts with no comments, so the list loads empty.
		waitFor(() -> rows(a, R.id.commentsListView) == 0);
		// Whitespace-only text leaves the list and counter unchanged.
		post(a, " \n ");
		assertEquals(0, rows(a, R.id.commentsListView));
		assertEquals(" (0)", text(a, R.id.comments_facebook_text));
		post(a, "after blank");
		// The server ending with exactly one comment, the later one, shows the blank text was
		// never sent.
		waitFor(() -> count("comments", "0B7gdrivefile33001") > 0);
		synchronized (server.state()) {
			JSONArray c = server.state().getJSONObject("comments").getJSONArray("0B7gdrivefile33001");
			assertEquals(1, c.length());
			assertEquals("after blank", c.getJSONObject(0).getString("content"));
		}
	}

	/** With neither likes nor comments loaded, posting keeps the text and a like changes nothing. */
	@Test
	public void nothingLoaded() throws Exception {
		signIn();
		goOffline();
		Object[][] screens = {{CommentsActivity.class, "pub-34001", R.id.menu_like}, {CommentsInstagramActivity.class, "ig-32001", R.id.menu_favorite_instagram}};
		for (Object[] s : screens) {
			Activity a = start(new Intent(app(), (Class<?>) s[0]).putExtra("object_send", item((String) s[1])).putExtra("object_owner", "1000042"));
			// The loading progress hiding marks the end of the failed load.
			waitFor(() -> a.findViewById(R.id.gallery_loading_progress).getVisibility() == View.GONE);
			post(a, "Too early");
			assertEquals("Too early", text(a, R.id.comment_edittext));
			MenuItem like = shadowOf(a).getOptionsMenu().findItem((Integer) s[2]);
			Drawable icon = like.getIcon();
			shadowOf(a).clickMenuItem((Integer) s[2]);
			// assertSame: the like click must not even swap the icon for an equal one.
			assertSame(icon, like.getIcon());
		}
	}

	@Test
	public void instagram() throws Exception {
		Activity a = open(CommentsInstagramActivity.class, "ig-32001", "1000042");
		waitFor(() -> rows(a, R.id.likesGallery) == 2 && rows(a, R.id.commentsListView) == 1);
		assertEquals(" (2)", text(a, R.id.comments_favorite_text));
		assertEquals("diego.ramos Looks delicious", row(a, 0));

		post(a, "Yum");
		assertEquals("ana.lima Yum", row(a, 1));
		assertEquals(" (2)", text(a, R.id.comments_instagram_text));
		waitFor(() -> count("comments", "412345678901234001_2001051") == 2);

		shadowOf(a).clickMenuItem(R.id.menu_favorite_instagram);
		// The favorite shows in the gallery and counter at once, ahead of the server's third like.
		assertEquals(3, rows(a, R.id.likesGallery));
		assertEquals(" (3)", text(a, R.id.comments_favorite_text));
		waitFor(() -> count("likes", "412345678901234001_2001051") == 3);
	}

	@Test
	public void twitter() throws Exception {
		Activity a = open(CommentsTwitterActivity.class, "tw-31001", "1000042");
		waitFor(() -> rows(a, R.id.likesGallery) == 1 && rows(a, R.id.commentsListView) == 2);
		assertEquals(" (1)", text(a, R.id.comments_retweets_text));
		assertEquals(" (2)", text(a, R.id.comments_twitter_text));
		assertEquals("carladias @brunocosta what a view!", row(a, 0));

		shadowOf(a).clickMenuItem(R.id.menu_favorite_twitter);
		// The favorite is checked only on the server; the retweet raises both the on-screen
		// retweet counter and the server's shares list.
		waitFor(() -> count("likes", "268001000000000001") == 2);
		shadowOf(a).clickMenuItem(R.id.menu_retweet);
		assertEquals(" (2)", text(a, R.id.comments_retweets_text));
		waitFor(() -> count("shares", "268001000000000001") == 2);

		// Tapping the box opens the tweet screen for this item with an empty message, instead of
		// posting in place.
		a.findViewById(R.id.comment_edittext).performClick();
		Intent tweet = shadowOf(a).getNextStartedActivity();
		assertEquals(TweetActivity.class.getName(), tweet.getComponent().getClassName());
		assertEquals("tw-31001", ((Item) tweet.getSerializableExtra("object_send")).getObjectIDNormal());
		assertEquals("", tweet.getStringExtra("extra_message"));
	}
}
