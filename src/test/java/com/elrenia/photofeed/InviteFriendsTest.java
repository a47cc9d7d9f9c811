/*
 * Tests InviteFriendsActivity for a signed-in user: inviting friends one by one or all at once,
 * searching friends and contacts, and inviting contacts by email or text message. Contacts is
 * registered under the contacts authority and serves two people. It records every contacts cursor
 * it returns, so the test can check which ones the screen closed. Each invite lands in the
 * server's invites array as a channel and a destination, which invite(i) reads back in order.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrenia.photofeed.ui.phone.InviteFriendsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class InviteFriendsTest extends Harness {

	@Test
	public void invite() throws Exception {
		Activity a = open();
		ListView friends = (ListView) a.findViewById(R.id.invite_listview);
		assertEquals(Arrays.asList("Bruno Costa", "Carla Dias", "Diego Ramos"), names(friends));
		// The first friend's button starts disabled. The second friend's button disables on tap,
		// and the server then records a single facebook invite.
		assertFalse(button(friends, 0).isEnabled());
		button(friends, 1).performClick();
		assertFalse(button(friends, 1).isEnabled());
		waitFor(() -> invites().length() == 1);
		assertEquals("facebook 1000052", invite(0));

		// Invite all disables itself while its request runs and must be enabled again afterwards.
		View all = a.findViewById(R.id.item_invite_all_button);
		all.performClick();
		assertFalse(all.isEnabled());
		waitFor(() -> all.isEnabled());

		// The search item shows the search box. Typing "ramos" narrows friends to one row and the
		// contacts adapter to one person, through the name filter in Contacts.query.
		shadowOf(a).clickMenuItem(R.id.menu_search);
		((EditText) a.findViewById(R.id.edittext_find_friends)).setText("ramos");
		waitFor(() -> friends.getChildCount() == 1);
		assertEquals(Arrays.asList("Diego Ramos"), names(friends));
		ListView contacts = (ListView) a.findViewById(R.id.invite_listview_contacts);
		assertEquals(1, contacts.getAdapter().getCount());
		// Tapping search again closes it. Every contacts cursor handed out must now be closed
		// except the one the adapter still holds, the box must be gone, and all three friends must
		// be back.
		shadowOf(a).clickMenuItem(R.id.menu_search);
		Cursor shown = ((CursorAdapter) contacts.getAdapter()).getCursor();
		for (Cursor c : Contacts.listed) assertEquals(c != shown, c.isClosed());
		assertEquals(View.GONE, a.findViewById(R.id.edittext_find_friends).getVisibility());
		assertEquals(3, friends.getAdapter().getCount());

		// The contacts list shows both device contacts. For each, the dialog's first item is
		// chosen. The first person has only an email, so it becomes an email invite. The second
		// has only a phone, so it becomes an sms invite that also starts another activity.
		a.findViewById(R.id.friend_invite_select_contact).performClick();
		waitFor(() -> contacts.getChildCount() == 2);
		assertEquals(Arrays.asList("Eva Ramos", "Rui Sousa"), names(contacts));
		button(contacts, 0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> a.getString(R.string.invitation_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("email eva@mail.example", invite(1));
		button(contacts, 1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals("sms +351900000002", invite(2));
		// The text message intent carries the number as "address" and a body containing the invite
		// path.
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("+351900000002", sms.getStringExtra("address"));
		assertTrue(sms.getStringExtra("sms_body").contains("/invite/1000042"));
	}

	/** The invite screen of a signed-in user, with the device's contacts, once its friends are listed. */
	private static Activity open() {
		// Registering the provider under ContactsContract.AUTHORITY sends the screen's contacts
		// queries to Contacts. listed is static and outlives a test, so it is cleared here.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Contacts.listed.clear();
		signIn();
		Activity a = start(new Intent(app(), InviteFriendsActivity.class));
		// Three friend rows must be on screen before the screen is handed back.
		waitFor(() -> ((ListView) a.findViewById(R.id.invite_listview)).getChildCount() == 3);
		return a;
	}

	/** Once every friend is invited, invite all shows an alert instead of the Facebook dialog, and can be tapped again. */
	@Test
	public void nobodyLeft() throws Exception {
		Activity a = open();
		ListView friends = (ListView) a.findViewById(R.id.invite_listview);
		button(friends, 1).performClick();
		button(friends, 2).performClick();
		View all = a.findViewById(R.id.item_invite_all_button);
		all.performClick();
		// A condition that is already true still makes waitFor idle the looper once, which lets
		// the alert appear.
		waitFor(() -> true);
		assertEquals(a.getString(R.string.alert_no_friends_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(all.isEnabled());
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		// Only rows that are children, meaning rows on screen, are read.
		for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(R.id.friend_name)).getText().toString());
		return out;
	}

	private static View button(ListView list, int row) {
		return list.getChildAt(row).findViewById(R.id.item_invite_button);
	}

	private static JSONArray invites() {
		synchronized (server.state()) {
			return server.state().optJSONArray("invites");
		}
	}

	private static String invite(int i) {
		JSONObject o = invites().optJSONObject(i);
		return o.optString("channel") + " " + o.optString("destination");
	}

	/** The device's contacts: one with an email, one with only a phone number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Each row is id, name, email and phone, with null for a missing email or phone.
		 */
		private static final String[][] PEOPLE = {{"1", "Eva Ramos", "eva@mail.example", null}, {"2", "Rui Sousa", null, "+351900000002"}};
		/** Every contacts list handed out. */
		static final List<Cursor> listed = new ArrayList<Cursor>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Paths are compared exactly. "/contacts" lists people. "/data/emails" and
			// "/data/phones" return one column for a single person.
			String path = uri.getPath();
			if (path.equals("/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name"});
				// Without selection args every person is listed. With them, the first arg, with
				// its % signs removed, is matched case-insensitively inside the name. Example:
				// "%ramos%" becomes "ramos" and keeps only the first person.
				for (String[] p : PEOPLE)
					if (args == null || p[1].toLowerCase().contains(args[0].replace("%", "").toLowerCase())) c.addRow(new Object[] {p[0], p[1]});
				// Recorded so the test can check afterwards which cursors the screen closed.
				listed.add(c);
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] {"data1"});
			// Any other path gives column -1, which the check below rejects, so its cursor comes
			// back empty.
			int column = path.equals("/data/emails") ? 2 : path.equals("/data/phones") ? 3 : -1;
			// A person matches when the selection, with spaces removed, ends in "=" and their id.
			// Example: "_id = 2" becomes "_id=2" and picks the second row. A null entry adds no
			// row, so asking for a missing email returns an empty cursor.
			for (String[] p : PEOPLE)
				if (column > 0 && selection.replace(" ", "").endsWith("=" + p[0]) && p[column] != null) c.addRow(new Object[] {p[column]});
			return c;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public String getType(Uri uri) { return null; }

		/**
		 * Writes change nothing: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
