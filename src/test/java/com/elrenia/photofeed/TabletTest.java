/*
 * Signs in under an extra-large landscape configuration, so the multi-pane home comes up, then
 * checks the feeds grid inside its services pane. Adding android to the user's devices on the
 * server sends sign-in past the tutorial.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elrenia.photofeed.ui.tablet.MainMultiPaneActivity;
import com.elrenia.photofeed.ui.widgets.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.annotation.Config;

@Config(qualifiers = "xlarge-land")
public class TabletTest extends Harness {

	/** A returning user's sign-in on a tablet opens the multi-pane home with the feeds grid. */
	@Test
	public void home() throws Exception {
		synchronized (server.state()) { server.state().getJSONObject("user").getJSONArray("devices").put("android"); }
		MainMultiPaneActivity a = signIn();
		View pane = a.findViewById(R.id.fragment_container_services);
		PullToRefreshGridView ptr = (PullToRefreshGridView) pane.findViewById(R.id.gridview_feeds);
		waitFor(() -> ptr.getVisibility() == View.VISIBLE);
		GridView grid = ptr.getRefreshableView();
		// The child count is read only once the grid is visible. The tiles follow the server's
		// stream order.
		assertEquals(2, grid.getChildCount());
		assertEquals("Twitter", ((TextView) grid.getChildAt(0).findViewById(R.id.stream_text)).getText().toString());
		assertEquals("Instagram", ((TextView) grid.getChildAt(1).findViewById(R.id.stream_text)).getText().toString());
	}
}
