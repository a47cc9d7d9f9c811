/*
 * Tests MenuActivity, the side menu opened from My Feeds' home icon: the user name, the selected
 * row, closing by tapping the cover, and which screen each row opens. Every tap finishes the menu,
 * so each row is tried on a fresh start of the same intent. The faves row must pass stream 300 to
 * a gallery whose home icon finishes it without starting anything.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elrenia.photofeed.models.Stream;
import com.elrenia.photofeed.ui.MenuActivity;
import com.elrenia.photofeed.ui.phone.GalleryActivity;
import com.elrenia.photofeed.ui.phone.MeActivity;
import com.elrenia.photofeed.ui.phone.MyFeedsActivity;
import com.elrenia.photofeed.ui.phone.PublicFeedsActivity;
import com.elrenia.photofeed.ui.phone.SettingsActivity;

import org.json.JSONArray;
import org.junit.Test;

public class MenuTest extends Harness {

	/** From the home icon of My Feeds; the home icon of a screen the menu opens that is no root closes it. */
	@Test
	public void menu() throws Exception {
		synchronized (server.state()) {
			// Listing this device among the user's devices makes sign-in land on My Feeds, which
			// the assignment of signIn's result relies on.
			server.state().getJSONObject("user").put("devices", new JSONArray().put("iphone").put("android"));
		}
		MyFeedsActivity feeds = signIn();
		waitFor(() -> feeds.findViewById(R.id.gridview_feeds).getVisibility() == View.VISIBLE);
		shadowOf(feeds).clickMenuItem(android.R.id.home);
		Intent menu = shadowOf(feeds).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());

		Activity m = start(menu);
		assertEquals("Ana Lima", ((TextView) m.findViewById(R.id.leftbar_username)).getText().toString());
		assertTrue(m.findViewById(R.id.leftbar_myfeeds).isSelected());
		m.findViewById(R.id.slidedout_cover).performClick();
		assertTrue(m.isFinishing());

		// rows and screens are parallel arrays: the row at each index must open the screen at the
		// same index.
		int[] rows = {R.id.leftbar_myfeeds, R.id.leftbar_public_feeds, R.id.leftbar_me, R.id.leftbar_myfaves, R.id.leftbar_settings};
		Class<?>[] screens = {MyFeedsActivity.class, PublicFeedsActivity.class, MeActivity.class, GalleryActivity.class, SettingsActivity.class};
		Intent faves = null;
		for (int i = 0; i < rows.length; i++) {
			m = start(menu);
			m.findViewById(rows[i]).performClick();
			Intent next = shadowOf(m).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertTrue(m.isFinishing());
			if (rows[i] == R.id.leftbar_myfaves) faves = next;
		}
		assertEquals("300", ((Stream) faves.getSerializableExtra("feed")).getId());

		Activity gallery = start(faves);
		// The faves gallery is not a root screen, so its home icon must finish it and start
		// nothing.
		shadowOf(gallery).clickMenuItem(android.R.id.home);
		assertTrue(gallery.isFinishing());
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}
}
