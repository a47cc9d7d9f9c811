/*
 * Drives GalleryActivity against the server that Harness starts, checking how a stream's items are
 * listed, paged, faved and refreshed, and which comments screen each service opens. Each test
 * signs in first and then opens a gallery for a Stream taken from the app's own streams list.
 * Server JSON is only changed inside a block synchronized on server.state(), because replies are
 * built on other threads. After each change, waitFor pumps the main looper until the screen shows
 * the result.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.elrenia.photofeed.models.Item;
import com.elrenia.photofeed.models.Stream;
import com.elrenia.photofeed.ui.phone.CommentsActivity;
import com.elrenia.photofeed.ui.phone.CommentsInstagramActivity;
import com.elrenia.photofeed.ui.phone.CommentsTwitterActivity;
import com.elrenia.photofeed.ui.phone.GalleryActivity;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GalleryTest extends Harness {

	@Test
	public void gallery() throws Exception {
		signIn();
		// Stream 102 is expected to hold three items. In it the first is not faved and the second
		// is.
		Activity g = gallery(stream("102"));
		ListView list = (ListView) g.findViewById(R.id.gridViewGallery);
		assertEquals(3, list.getCount());
		assertEquals(R.drawable.btn_fav, fav(row(list, 0)));
		assertEquals(R.drawable.btn_faved, fav(row(list, 1)));
		// Advancing the main looper's clock by five seconds lets any work posted with a delay of
		// up to that long come due. The server's watches entry must then name an "ig-" key and
		// hold exactly one key.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> state("watches").contains("ig-"));
		assertEquals(1, new JSONObject(state("watches")).length());

		// getNextStartedActivity also removes the intent it returns, so later checks of started
		// activities see only newer starts.
		row(list, 0).findViewById(R.id.item_photo_button_comments).performClick();
		Intent comments = shadowOf(g).getNextStartedActivity();
		assertEquals(CommentsInstagramActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("e32001", ((Item) comments.getSerializableExtra("object_send")).getId());
		assertEquals("1000042", comments.getStringExtra("object_owner"));

		// The fav button toggles. The first tap puts the item's key into the server's favorites
		// and swaps the drawable to btn_faved. The second tap takes the key out again.
		row(list, 0).findViewById(R.id.item_photo_button_fav).performClick();
		waitFor(() -> state("favorites").contains("ig-32001"));
		assertEquals(R.drawable.btn_faved, fav(row(list, 0)));
		row(list, 0).findViewById(R.id.item_photo_button_fav).performClick();
		waitFor(() -> !state("favorites").contains("ig-32001"));

		// item(1, 0) is the first item of the second entry in the server's streams array. The
		// count staying at 3 after refresh means rows are replaced, not appended.
		synchronized (server.state()) { item(1, 0).put("Caption", "Latte art"); }
		shadowOf(g).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> list.getCount() == 3 && caption(row(list, 0)).equals("Latte art"));
	}

	/** Pages of 30: scrolling to the end of the first page brings the next one. */
	@Test
	public void pages() throws Exception {
		// The items array of the first stream is read outside the lock, but it is only appended to
		// inside it.
		JSONArray items = server.state().getJSONArray("streams").getJSONObject(0).getJSONArray("items");
		synchronized (server.state()) {
			// Each copy is a deep copy made by reparsing the JSON text, so setting its ids and
			// caption leaves item(0, 0) untouched.
			for (int i = 0; i < 30; i++)
				items.put(new JSONObject(item(0, 0).toString()).put("ElreniaID", "tw-" + i).put("ObjectID", "tw-" + i).put("Caption", "Photo " + i));
		}
		signIn();
		ListView list = (ListView) gallery(stream("101")).findViewById(R.id.gridViewGallery);
		assertEquals(30, list.getCount());
		// Row 29 is the last row of the first page of 30. Once it is on screen the next page is
		// requested. A total of 33 means the rest arrived, and the last copy appended, "Photo 29",
		// ends up at index 32.
		row(list, 29);
		waitFor(() -> list.getCount() == 33);
		assertEquals("Photo 29", caption(row(list, 32)));
	}

	/** My faves marks the faved items of every service; empty, or without a stream, it shows its placeholder. */
	@Test
	public void faves() throws Exception {
		signIn();
		Activity g = gallery(stream("300"));
		ListView list = (ListView) g.findViewById(R.id.gridViewGallery);
		// Stream 300 is the faves stream. Emptying the server's favorites and refreshing must
		// switch the gallery to its empty-faves placeholder.
		assertEquals(R.drawable.btn_faved, fav(row(list, 0)));
		synchronized (server.state()) { server.state().put("favorites", new JSONObject()); }
		shadowOf(g).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> g.findViewById(R.id.empty_gallery_faves).getVisibility() == View.VISIBLE);

		// Casting null to Serializable picks that putExtra overload, so the extra exists but holds
		// null. The screen must still come up with its placeholder and faves title, and without
		// the loading view.
		Activity empty = start(new Intent(app(), GalleryActivity.class).putExtra("feed", (Serializable) null));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_gallery_faves).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.gallery_loading_progress).getVisibility());
		assertEquals("My faves", ((TextView) empty.getActionBar().getCustomView().findViewById(R.id.title_custom)).getText().toString());
	}

	/** Twitter and Facebook items open their own comments screens (Facebook's is the default). */
	@Test
	public void commentScreens() throws Exception {
		signIn();
		// Each pair is a stream id and the class name of the comments activity its first item must
		// open.
		for (String[] c : new String[][] {{"101", CommentsTwitterActivity.class.getName()}, {"201", CommentsActivity.class.getName()}}) {
			Activity g = gallery(stream(c[0]));
			row((ListView) g.findViewById(R.id.gridViewGallery), 0).findViewById(R.id.item_photo_button_comments).performClick();
			assertEquals(c[1], shadowOf(g).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** A refresh with the network down ends loading; one that finds the session gone asks again once it is back. */
	@Test
	public void refreshFails() throws Exception {
		signIn();
		Activity g = gallery(stream("101"));
		View loading = g.findViewById(R.id.gallery_loading_progress);
		// After goOffline the refresh cannot reach the server, yet the loading view must still end
		// up gone.
		goOffline();
		shadowOf(g).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> loading.getVisibility() == View.GONE);

		// The URL is put back by hand because the @After reset only runs after the test. Then the
		// sessions are emptied, so the next refresh is refused and must lead to a new session.
		System.setProperty("elrenia.server.url", server.url());
		dropSessions();
		shadowOf(g).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> sessions().length() > 0);
		// Three seconds of looper time let the reload that follows the new session run. It must
		// finish with all three items listed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> loading.getVisibility() == View.GONE);
		assertEquals(3, ((ListView) g.findViewById(R.id.gridViewGallery)).getCount());
	}

	/** Where the canvas cannot clip to a path, as on some devices, a picture without a bitmap is drawn as it is. */
	@Test
	public void unclippedPicture() {
		// Only the profile image of the inflated row is laid out, at 36 by 36 pixels, which
		// matches the bitmap drawn into.
		View v = LayoutInflater.from(app()).inflate(R.layout.item_photo, null).findViewById(R.id.item_photo_profile_imageview);
		v.layout(0, 0, 36, 36);
		// This Canvas throws from clipPath. The test passes as long as draw returns without
		// letting that exception out.
		v.draw(new Canvas(Bitmap.createBitmap(36, 36, Bitmap.Config.ARGB_8888)) {
			@Override
			public boolean clipPath(Path path) {
				throw new UnsupportedOperationException();
			}
		});
	}

	/** The stream with this id from the app's streams list, which the feeds grids pass on. */
	private static Stream stream(String id) {
		// Every listener callback adds its matching streams to found, so get(0) is the earliest
		// match. If the id never appears, waitFor fails after its timeout.
		List<Stream> found = new ArrayList<Stream>();
		app().getElreniaUser().setStreamsListener((streams, changed) -> {
			for (Stream s : streams) if (s.getId().equals(id)) found.add(s);
		}, true, false);
		waitFor(() -> !found.isEmpty());
		return found.get(0);
	}

	/**
	 * Returns once the loading progress view is gone, so the first load has ended before any row
	 * is read.
	 */
	private static Activity gallery(Stream feed) {
		Activity g = start(new Intent(app(), GalleryActivity.class).putExtra("feed", feed));
		waitFor(() -> g.findViewById(R.id.gallery_loading_progress).getVisibility() == View.GONE);
		return g;
	}

	/**
	 * Reads a top-level key of the server state as JSON text under the lock. The key must exist,
	 * because opt gives null for a missing one and toString is called on it.
	 */
	private static String state(String key) {
		synchronized (server.state()) { return server.state().opt(key).toString(); }
	}

	/**
	 * Both indexes are positions in the server's arrays, not stream or item ids. The read takes no
	 * lock, so callers that write wrap it in synchronized.
	 */
	private static JSONObject item(int stream, int i) throws Exception {
		return server.state().getJSONArray("streams").getJSONObject(stream).getJSONArray("items").getJSONObject(i);
	}

	/**
	 * Returns the resource id that the fav button's drawable was created from, which tells btn_fav
	 * from btn_faved.
	 */
	private static int fav(View row) {
		return shadowOf(((ImageButton) row.findViewById(R.id.item_photo_button_fav)).getDrawable()).getCreatedFromResId();
	}
}
