/*
 * Tests MeActivity's photo list for the signed-in user: the first page, like marks, refreshing and
 * paging, all backed by the photos and likes in the server's user state. Each test waits for the
 * loading progress view to be gone before reading rows.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elrenia.photofeed.ui.phone.MeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MeTest extends Harness {

	@Test
	public void me() throws Exception {
		signIn();
		Activity me = start(new Intent(app(), MeActivity.class));
		ListView list = (ListView) me.findViewById(R.id.MeGridViewGallery);
		waitFor(() -> me.findViewById(R.id.gallery_loading_progress).getVisibility() == View.GONE);
		assertEquals(4, list.getCount());
		assertEquals("Sunset at the pier", caption(row(list, 0)));
		// Like marks are read back as the drawable's resource id: btn_like for the first photo,
		// btn_liked for the second.
		assertEquals(R.drawable.btn_like, like(row(list, 0)));
		assertEquals(R.drawable.btn_liked, like(row(list, 1)));

		// The photo is read outside the lock but changed inside it. The new caption and the like
		// added under "5001001" must both show on row 0 after a refresh.
		JSONObject photos = server.state().getJSONObject("user").getJSONArray("photos").getJSONObject(0);
		synchronized (server.state()) {
			photos.put("name", "Pier at dusk");
			server.state().getJSONObject("likes").put("5001001", new JSONArray().put(new JSONObject().put("user_id", "1000042")));
		}
		shadowOf(me).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> list.getCount() == 4 && caption(row(list, 0)).equals("Pier at dusk") && like(row(list, 0)) == R.drawable.btn_liked);
	}

	/** Photos come 30 at a time; scrolling to the end of a page brings the next one. */
	@Test
	public void pages() throws Exception {
		JSONArray photos = server.state().getJSONObject("user").getJSONArray("photos");
		synchronized (server.state()) {
			// Copies the first photo 31 times with new ids and names, giving 35 in all. That is a
			// first page of 30, then 5 more once row 29 is reached, with "Photo 30" last at row
			// 34.
			for (int i = 0; i < 31; i++) photos.put(new JSONObject(photos.getJSONObject(0).toString()).put("id", "60010" + i).put("name", "Photo " + i));
		}
		signIn();
		Activity me = start(new Intent(app(), MeActivity.class));
		ListView list = (ListView) me.findViewById(R.id.MeGridViewGallery);
		waitFor(() -> me.findViewById(R.id.gallery_loading_progress).getVisibility() == View.GONE);
		assertEquals(30, list.getCount());
		row(list, 29);
		waitFor(() -> list.getCount() == 35);
		assertEquals("Photo 30", caption(row(list, 34)));
	}

	/** A refresh while the first page is on its way shows each photo once; an empty one stops the refresh indicator. */
	@Test
	public void refresh() throws Exception {
		signIn();
		Activity me;
		// The refresh is tapped before the looper has handled the first page, so both loads are
		// pending together. Four rows afterwards means no photo was listed twice.
		synchronized (server.state()) {
			me = start(new Intent(app(), MeActivity.class));
			shadowOf(me).clickMenuItem(R.id.menu_refresh);
		}
		ListView list = (ListView) me.findViewById(R.id.MeGridViewGallery);
		waitFor(() -> me.findViewById(R.id.gallery_loading_progress).getVisibility() == View.GONE);
		assertEquals(4, list.getCount());

		synchronized (server.state()) {
			server.state().getJSONObject("user").put("photos", new JSONArray());
		}
		shadowOf(me).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> me.findViewById(R.id.gallery_loading_progress).getVisibility() == View.GONE);
		assertEquals(0, list.getCount());
		// After an empty refresh the refresh item must have no action view left, so the indicator
		// is gone.
		assertNull(shadowOf(me).getOptionsMenu().findItem(R.id.menu_refresh).getActionView());
	}

	private static int like(View row) {
		// Returns the resource id that the like image's drawable was created from.
		return shadowOf(((ImageView) row.findViewById(R.id.item_photo_button_like)).getDrawable()).getCreatedFromResId();
	}
}
