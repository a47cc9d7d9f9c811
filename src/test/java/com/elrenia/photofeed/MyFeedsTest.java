/*
 * Tests MyFeedsActivity, the grid of the user's streams: names, covers and crawl indicators, pull
 * to refresh, opening a gallery, and the bar that offers services not yet linked. Server state is
 * changed under its lock before signIn, so the first load already sees the change.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrenia.photofeed.models.Stream;
import com.elrenia.photofeed.ui.phone.GalleryActivity;
import com.elrenia.photofeed.ui.phone.InviteFriendsActivity;
import com.elrenia.photofeed.ui.phone.MyFeedsActivity;
import com.elrenia.photofeed.ui.phone.SettingsActivity;
import com.elrenia.photofeed.ui.widgets.PullToRefreshGridView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class MyFeedsTest extends Harness {

	/** The server knows this device, so signing in opens My Feeds. */
	@Before
	public void returning() throws Exception {
		synchronized (server.state()) { server.state().getJSONObject("user").getJSONArray("devices").put("android"); }
	}

	@Test
	public void feeds() throws Exception {
		// Twitter's first item, its cover, becomes a video.
		synchronized (server.state()) { server.state().getJSONArray("streams").getJSONObject(0).getJSONArray("items").getJSONObject(0).put("MediaType", "video"); }
		MyFeedsActivity a = signIn();
		PullToRefreshGridView ptr = (PullToRefreshGridView) a.findViewById(R.id.gridview_feeds);
		GridView grid = ptr.getRefreshableView();
		waitFor(() -> ptr.getVisibility() == View.VISIBLE);
		// The grid shows two tiles, Twitter first. Their text is read only from rows that are on
		// screen.
		assertEquals(Arrays.asList("Twitter", "Instagram"), names(grid));
		// The sign-in crawl leaves them crawling; the poll 3 s later finds them done.
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.feed_progressbar).getVisibility());
		// Both covers, the video one too, come from the image proxy at the size the adapter asks for.
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		for (int i = 0; i < 2; i++) {
			ImageView cover = (ImageView) grid.getChildAt(i).findViewById(R.id.stream_image);
			waitFor(() -> cover.getDrawable() != null);
			Bitmap bitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
			assertEquals(dm.widthPixels - (int) (18 * dm.density), bitmap.getWidth());
			assertEquals((int) (100 * dm.density), bitmap.getHeight());
		}
		// Three seconds of looper time let the delayed poll run. The first tile's progress bar
		// must then be INVISIBLE, not GONE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> grid.getChildAt(0).findViewById(R.id.feed_progressbar).getVisibility() == View.INVISIBLE);

		JSONObject twitter = server.state().getJSONArray("streams").getJSONObject(0).getJSONObject("attributes");
		synchronized (server.state()) { twitter.put("name", "Tweets"); }
		// Renaming the stream on the server and pulling must reload the names shown.
		pull(ptr);
		waitFor(() -> names(grid).contains("Tweets"));

		// The second tile opens the gallery with stream 102 as its feed.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("102", ((Stream) next(a, GalleryActivity.class).getSerializableExtra("feed")).getId());
		View bar = a.findViewById(R.id.add_account_bar_view);
		// The bar offers Drive but not Twitter, whose service stays valid in this test. Tapping
		// the bar opens Settings, and the invite menu item opens the invite screen.
		assertEquals(View.VISIBLE, bar.findViewById(R.id.add_account_bar_gdrive_image).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.add_account_bar_twitter_image).getVisibility());
		bar.performClick();
		next(a, SettingsActivity.class);
		shadowOf(a).clickMenuItem(R.id.menu_invite);
		next(a, InviteFriendsActivity.class);
	}

	/** Without a valid service there is no stream: the wait screen shows and every service is offered. */
	@Test
	public void noServices() throws Exception {
		JSONObject services = server.state().getJSONObject("services");
		synchronized (server.state()) {
			services.getJSONObject("twitter").put("state", "invalid");
			services.getJSONObject("instagram").put("state", "invalid");
		}
		MyFeedsActivity a = signIn();
		// With no valid service the wait screen replaces the grid, and the bar offers both invalid
		// services.
		waitFor(() -> a.findViewById(R.id.myfeeds_wait_screen).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.gridview_feeds).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_account_bar_twitter_image).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.add_account_bar_instagram_image).getVisibility());
	}

	/** Google Drive never connected: the bar offers it, and the grid's bottom padding clears the bar, 20dp and its own padding. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void driveNeverConnected() throws Exception {
		// Removing the gdrive entry, rather than marking it invalid, is the never-connected case.
		synchronized (server.state()) { server.state().getJSONObject("services").remove("gdrive"); }
		MyFeedsActivity a = signIn();
		PullToRefreshGridView ptr = (PullToRefreshGridView) a.findViewById(R.id.gridview_feeds);
		waitFor(() -> ptr.getVisibility() == View.VISIBLE);
		View bar = a.findViewById(R.id.add_account_bar_view);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, bar.findViewById(R.id.add_account_bar_gdrive_image).getVisibility());
		assertEquals(View.GONE, bar.findViewById(R.id.add_account_bar_twitter_image).getVisibility());
		// At xhdpi one dp is two pixels. The bar's 50, the 20 gap and the grid's own 10, all in
		// dp, give (50 + 20 + 10) * 2 = 160 pixels.
		assertEquals((50 + 20 + 10) * 2, ptr.getRefreshableView().getPaddingBottom());
	}

	private static List<String> names(GridView grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++)
			out.add(((TextView) grid.getChildAt(i).findViewById(R.id.stream_text)).getText().toString());
		return out;
	}

	/** A finger drag down from the top of the grid. */
	private static void pull(View v) {
		// All four events share one down time and event time at x 10. y goes 1, 60, 400, so the
		// finger travels 399 pixels down before lifting.
		long t = SystemClock.uptimeMillis();
		int[][] moves = {{MotionEvent.ACTION_DOWN, 1}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
		for (int[] m : moves) v.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 10, m[1], 0));
	}

	private static Intent next(Activity a, Class<?> cls) {
		// Each call takes the next started intent off the queue and checks its class, so
		// successive calls check successive starts.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
