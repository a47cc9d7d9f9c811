/*
 * Robolectric tests of the settings screen and its Drive account picker, run against the stub
 * server. The main test walks the screen in order: the account name, the push and timeline toggles
 * and their saved values, disconnecting and reconnecting Twitter and Instagram, connecting Drive,
 * the help links, the feedback and invite intents, and logout. Two shorter tests cover a Google
 * account that gets no token and a Drive screen destroyed while its request is failing. byText
 * finds a view by its visible string, and setting reads one saved value from the server state
 * under its lock.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.elrenia.photofeed.ui.SplashActivity;
import com.elrenia.photofeed.ui.phone.GDriveActivity;
import com.elrenia.photofeed.ui.phone.GenericServiceActivity;
import com.elrenia.photofeed.ui.phone.InviteFriendsActivity;
import com.elrenia.photofeed.ui.phone.SettingsActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends Harness {

	@Test
	public void settings() throws Exception {
		signIn();
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, new Intent(app(), SettingsActivity.class)).setup();
		SettingsActivity s = c.get();
		assertEquals("Ana Lima", text(s, R.id.setting_account_text));
		ToggleButton push = (ToggleButton) s.findViewById(R.id.togglebutton_push);
		ToggleButton timeline = (ToggleButton) s.findViewById(R.id.togglebutton_timeline);
		// Push is waited for rather than asserted, because it turns on only once the settings
		// arrive. Each click then flips one toggle, and the server must end with push_android 0
		// and publish_on_timeline 1.
		waitFor(() -> push.isChecked());
		assertFalse(timeline.isChecked());
		timeline.performClick();
		push.performClick();
		waitFor(() -> setting("push_android").equals("0") && setting("publish_on_timeline").equals("1"));

		String[] names = {"twitter", "instagram"}, accounts = {"analima", "ana.lima"};
		int[] rows = {R.id.setting_account_text_twitter, R.id.setting_account_text_instagram};
		int[] connect = {R.string.settings_twitter_connect, R.string.settings_instagram_connect};
		// The same steps run for both services. On a connected row, the click brings up an alert
		// whose positive button disconnects, leaving the connect label and the state invalid. A
		// second click opens the service web view, and completing it must finish that screen and
		// make the state valid.
		for (int i = 0; i < 2; i++) {
			final int n = i;
			assertEquals(accounts[n], text(s, rows[n]));
			((View) s.findViewById(rows[n]).getParent()).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> text(s, rows[n]).equals(s.getString(connect[n])));
			assertEquals("invalid", service(names[n]));
			((View) s.findViewById(rows[n]).getParent()).performClick();
			Activity g = follow(s);
			assertEquals(GenericServiceActivity.class, g.getClass());
			WebView web = (WebView) g.findViewById(R.id.webview_service);
			// Hands the web view client the URL that browse returns for the last loaded page, as
			// if loading of that page had started.
			shadowOf(web).getWebViewClient().onPageStarted(web, browse(shadowOf(web).getLastLoadedUrl()), null);
			waitFor(() -> g.isFinishing());
			assertEquals("valid", service(names[n]));
			// Pausing and resuming must refresh the row from stored data, so the account name
			// shows again in the same activity.
			c.pause().resume();
			assertEquals(accounts[n], text(s, rows[n]));
		}

		addDriveAccount();
		((View) s.findViewById(R.id.setting_account_text_gdrive).getParent()).performClick();
		Activity g = follow(s);
		assertEquals(GDriveActivity.class, g.getClass());
		ListView list = (ListView) g.findViewById(R.id.listview_accounts);
		// getView(0, null, list) builds a fresh row for the first account only to have a view to
		// pass to performItemClick.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(() -> g.isFinishing());
		assertEquals("valid", service("gdrive"));
		c.pause().resume();
		assertEquals("ana@gmail.example", text(s, R.id.setting_account_text_gdrive));

		String[] urls = {"http://www.app.example/help/aboutus.html", "http://www.app.example/help/privacy.html",
				"http://www.app.example/help/terms.html", "http://www.facebook.com/examplepage"};
		View[] links = {s.findViewById(R.id.settings_about), s.findViewById(R.id.settings_policy),
				s.findViewById(R.id.settings_terms), byText(s, R.string.settings_give_like_elrenia)};
		// Each link must open a screen whose web view loaded the URL at the same index in urls.
		for (int i = 0; i < 4; i++) {
			links[i].performClick();
			Activity w = follow(s);
			assertEquals(urls[i], shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
		}

		byText(s, R.string.settings_give_feedback).performClick();
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		byText(s, R.string.settings_invite_friends).performClick();
		assertEquals(InviteFriendsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		// The stored access token shows that sign-in happened. After the logout is confirmed, the
		// activity must finish, the token must be gone, the splash screen must be next and the
		// user id must be empty.
		assertTrue(app().getSharedPreferences("facebook-session", Context.MODE_PRIVATE).contains("access_token"));
		byText(s, R.string.alert_logout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> s.isFinishing() && !app().getSharedPreferences("facebook-session", Context.MODE_PRIVATE).contains("access_token"));
		assertEquals(SplashActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app().getFacebook().isSessionValid());
		assertEquals("", app().getElreniaUser().getUserId());
	}

	/** A Google account without a token: the name is kept, nothing is sent, the spinner goes, the screen stays. */
	@Test
	public void driveAuthFails() throws Exception {
		signIn();
		SettingsActivity s = (SettingsActivity) start(new Intent(app(), SettingsActivity.class));
		shadowOf(AccountManager.get(app())).addAccount(new Account("ana@gmail.example", "com.google"));
		((View) s.findViewById(R.id.setting_account_text_gdrive).getParent()).performClick();
		Activity g = follow(s);
		ListView list = (ListView) g.findViewById(R.id.listview_accounts);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The condition is always true, so this call is made only for the pending work waitFor
		// runs while checking.
		waitFor(() -> true);
		// The picked name is kept in gdrive_user even though authorization fails. No progress
		// dialog stays up, the screen stays open, and the server still reports Drive as invalid.
		assertEquals("ana@gmail.example", g.getSharedPreferences("Elrenia", 0).getString("gdrive_user", null));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(g.isFinishing());
		assertEquals("invalid", service("gdrive"));
	}

	/** The Drive screen left before its registration fails: nothing is left to finish. */
	@Test
	public void driveScreenLeftBeforeItsRequestFails() throws Exception {
		signIn();
		addDriveAccount();
		ActivityController<GDriveActivity> c = Robolectric.buildActivity(GDriveActivity.class, new Intent(app(), GDriveActivity.class)).setup();
		ListView list = (ListView) c.get().findViewById(R.id.listview_accounts);
		// Sessions are dropped just before the click so that the registration request fails. The
		// screen is then destroyed at once, and the test passes when a session has been reopened
		// without anything failing on the dead screen.
		dropSessions();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		c.pause().stop().destroy();
		waitFor(() -> sessions().length() > 0);
	}

	private static View byText(Activity a, int stringId) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
		// Returns the first match in the window. A string that no view shows leaves the list
		// empty, and get(0) throws IndexOutOfBoundsException.
		return found.get(0);
	}

	private static String setting(String key) {
		synchronized (server.state()) {
			// A missing key reads as an empty string, which never equals 0 or 1, so a poll on it
			// simply keeps waiting.
			return server.state().optJSONObject("settings").optString(key);
		}
	}
}
