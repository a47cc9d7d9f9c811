/*
 * Robolectric tests of the two stream grids, run against a stub server whose JSON state the
 * helpers read while holding a lock on the state object. The first test opens a stream from the
 * public grid and then one from My Feeds, and checks which views and watches the server recorded.
 * The second detaches and reattaches the grid fragment and expects the streams to show again. The
 * helpers unwrap the pull-to-refresh widget to its inner GridView and read a tile's label.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.GridView;
import android.widget.TextView;

import com.elrenia.photofeed.ui.phone.MyFeedsActivity;
import com.elrenia.photofeed.ui.phone.PublicFeedsActivity;
import com.elrenia.photofeed.ui.widgets.PullToRefreshGridView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class PublicFeedsTest extends Harness {

	/** A tap opens the stream's gallery; a public stream's reports neither its view nor a watch, a category stream's does. */
	@Test
	public void publicFeeds() throws Exception {
		signIn();
		Activity a = start(new Intent(app(), PublicFeedsActivity.class));
		GridView grid = grid(a);
		waitFor(() -> grid.getChildCount() == 2);
		assertEquals(Arrays.asList("Popular", "Editors' picks"), Arrays.asList(name(grid, 0), name(grid, 1)));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Activity g = follow(a);
		waitFor(() -> texts(g.findViewById(R.id.gridViewGallery)).contains("Street market"));
		// Runs main-looper work scheduled up to five seconds ahead. Anything the public stream's
		// gallery posts with a delay has therefore fired before the second screen starts and
		// before the server state is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		Activity feeds = start(new Intent(app(), MyFeedsActivity.class));
		waitFor(() -> grid(feeds).getChildCount() == 2);
		grid(feeds).performItemClick(grid(feeds).getChildAt(0), 0, 0);
		Activity tw = follow(feeds);
		waitFor(() -> texts(tw.findViewById(R.id.gridViewGallery)).contains("Morning run by the river"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> state("watches").contains("tw-"));
		// Exactly one watch must exist, keyed with a tw- id. Views must hold only key 101 with a
		// count of 1. A watch or view left by the public stream would break either check.
		assertEquals(1, new JSONObject(state("watches")).length());
		assertEquals("{\"101\":1}", state("views"));
	}

	/** A grid made anew, as when the screen comes back from the back stack, shows the streams again. */
	@Test
	public void gridsMadeAnew() throws Exception {
		signIn();
		for (Class<?> screen : new Class<?>[] {PublicFeedsActivity.class, MyFeedsActivity.class}) {
			FragmentActivity a = (FragmentActivity) start(new Intent(app(), screen));
			waitFor(() -> grid(a).getChildCount() == 2);
			FragmentManager fm = a.getSupportFragmentManager();
			Fragment f = fm.findFragmentById(R.id.root_container);
			// Detaching and then attaching the same fragment rebuilds its view without a new
			// fragment. Each commit is flushed at once, so the attach acts on a fragment that is
			// already detached.
			fm.beginTransaction().detach(f).commit();
			fm.executePendingTransactions();
			fm.beginTransaction().attach(f).commit();
			fm.executePendingTransactions();
			waitFor(() -> grid(a).getChildCount() == 2);
		}
	}

	private static String state(String key) {
		// The key must be present, because toString is called on whatever opt returns.
		synchronized (server.state()) { return server.state().opt(key).toString(); }
	}

	private static GridView grid(Activity a) {
		return ((PullToRefreshGridView) a.findViewById(R.id.gridview_feeds)).getRefreshableView();
	}

	private static String name(GridView grid, int i) {
		return ((TextView) grid.getChildAt(i).findViewById(R.id.stream_text)).getText().toString();
	}
}
