/*
 * Robolectric tests of the three-page tutorial after a first sign-in. They cover the accounts page
 * with its Twitter, Facebook timeline and Drive rows, the invite page, a rotation while a service
 * dialog is open, and dialogs closed while their requests fail. A connected row asks for
 * confirmation before disconnecting, while a disconnected one opens a DialogFragment tagged
 * "dialog". The helpers find that fragment, click the row through its image's parent, confirm the
 * latest alert, and mark Twitter invalid on the server before sign-in.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.elrenia.photofeed.models.Friend;
import com.elrenia.photofeed.ui.TutorialActivity;
import com.elrenia.photofeed.ui.phone.MyFeedsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TutorialTest extends Harness {

	@Test
	public void tutorial() throws Exception {
		TutorialActivity t = signIn();
		ViewPager pager = (ViewPager) t.findViewById(R.id.tutorial_pager);
		assertEquals(3, pager.getAdapter().getCount());
		// Get started moves from page 0 to page 1. The account texts fill in later, so Twitter's
		// is waited for and the rest are asserted afterwards.
		t.findViewById(R.id.button_getstarted).performClick();
		assertEquals(1, pager.getCurrentItem());
		waitFor(() -> text(t, R.id.tutorial_account_text_twitter).equals("analima"));
		assertEquals("Ana Lima", text(t, R.id.tutorial_account_text));
		assertEquals("ana.lima", text(t, R.id.tutorial_account_text_instagram));
		assertEquals(t.getString(R.string.settings_gdrive_connect), text(t, R.id.tutorial_account_text_gdrive));

		// Tapping a connected row asks first, and confirming disconnects it. The row falls back to
		// its connect label and the server marks Twitter invalid.
		row(t, R.id.twitter_owner_image).performClick();
		confirm();
		waitFor(() -> text(t, R.id.tutorial_account_text_twitter).equals(t.getString(R.string.settings_twitter_connect)));
		assertEquals("invalid", service("twitter"));

		row(t, R.id.twitter_owner_image).performClick();
		waitFor(() -> t.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		// Once Twitter is disconnected, the same tap opens its web view inside the dialog.
		// Starting the URL that browse returns completes the link, which must also dismiss the
		// dialog.
		WebView web = (WebView) ((DialogFragment) t.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.webview_service);
		shadowOf(web).getWebViewClient().onPageStarted(web, browse(shadowOf(web).getLastLoadedUrl()), null);
		waitFor(() -> text(t, R.id.tutorial_account_text_twitter).equals("analima"));
		assertEquals("valid", service("twitter"));
		assertNull(t.getSupportFragmentManager().findFragmentByTag("dialog"));

		// The Facebook row toggles timeline publishing. The icon showing and publish_on_timeline
		// reading 1 on the server show that the confirmation took effect.
		row(t, R.id.facebook_owner_image).performClick();
		confirm();
		waitFor(() -> t.findViewById(R.id.tutorial_account_timeline_icon).getVisibility() == View.VISIBLE);
		synchronized (server.state()) {
			assertEquals("1", server.state().getJSONObject("settings").getString("publish_on_timeline"));
		}

		t.findViewById(R.id.button_next).performClick();
		assertEquals(2, pager.getCurrentItem());
		// Here invite goes on to My Feeds and finishes the tutorial, unlike lastPage, where every
		// friend is already invited.
		t.findViewById(R.id.button_invite).performClick();
		waitFor(() -> shadowOf(t).peekNextStartedActivity() != null);
		assertEquals(MyFeedsActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
		assertTrue(t.isFinishing());
	}

	@Test
	public void gdrive() throws Exception {
		TutorialActivity t = signIn();
		addDriveAccount();

		row(t, R.id.tutorial_account_image_gdrive).performClick();
		waitFor(() -> t.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		ListView list = (ListView) ((DialogFragment) t.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.listview_accounts);
		// One Google account was added, so the picker lists exactly one row. Choosing it connects
		// Drive and shows the address.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		waitFor(() -> text(t, R.id.tutorial_account_text_gdrive).equals("ana@gmail.example"));
		assertEquals("valid", service("gdrive"));

		row(t, R.id.tutorial_account_image_gdrive).performClick();
		confirm();
		waitFor(() -> text(t, R.id.tutorial_account_text_gdrive).equals(t.getString(R.string.settings_gdrive_connect)));
		assertEquals("invalid", service("gdrive"));
	}

	/** Page 3: with every friend invited already an alert keeps the user there; "no thanks" goes on. */
	@Test
	public void lastPage() throws Exception {
		TutorialActivity t = signIn();
		boolean[] loaded = {false};
		// The listener marks every friend invited as the list arrives, so the invite action finds
		// no one left to ask.
		app().getElreniaUser().setOnFriendsAvailableListener(friends -> {
			for (Friend f : friends) f.setInvited(true);
			loaded[0] = true;
		});
		waitFor(() -> loaded[0]);
		t.findViewById(R.id.button_getstarted).performClick();
		// Idling runs the posted main-looper work, so the alert already exists when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		t.findViewById(R.id.button_invite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(t.getString(R.string.alert_no_friends_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertNull(shadowOf(t).getNextStartedActivity());

		t.findViewById(R.id.button_thanks).performClick();
		assertEquals(MyFeedsActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}

	/** Turned with the Twitter dialog open: the restored pages drive the new pager and show its rows. */
	@Test
	public void rotation() throws Exception {
		disconnectTwitter();
		signIn();
		row(last.get(), R.id.twitter_owner_image).performClick();
		waitFor(() -> dialog((TutorialActivity) last.get()) != null);
		// recreate rebuilds the activity as a rotation would. last.get() is read again afterwards,
		// and the restored dialog and its web view are looked up in the new activity.
		last.recreate();
		TutorialActivity t = (TutorialActivity) last.get();
		WebView web = (WebView) dialog(t).getView().findViewById(R.id.webview_service);
		shadowOf(web).getWebViewClient().onPageStarted(web, browse(shadowOf(web).getLastLoadedUrl()), null);
		waitFor(() -> text(t, R.id.tutorial_account_text_twitter).equals("analima"));

		ViewPager pager = (ViewPager) t.findViewById(R.id.tutorial_pager);
		// After the rebuild, the buttons must still move the new pager from page 0 to 1 to 2.
		t.findViewById(R.id.button_getstarted).performClick();
		assertEquals(1, pager.getCurrentItem());
		t.findViewById(R.id.button_next).performClick();
		assertEquals(2, pager.getCurrentItem());
	}

	/** A service dialog closed before its request fails closes nothing more, the Drive one too. */
	@Test
	public void dialogsClosedBeforeTheirRequestsFail() throws Exception {
		disconnectTwitter();
		TutorialActivity t = signIn();
		row(t, R.id.twitter_owner_image).performClick();
		waitFor(() -> dialog(t) != null);
		WebView web = (WebView) dialog(t).getView().findViewById(R.id.webview_service);
		// The callback is taken before the dialog is cancelled. It is played into the orphaned web
		// view only after the sessions are dropped, so its request fails with no dialog left to
		// close, and a reopened session shows that the request ran.
		String callback = browse(shadowOf(web).getLastLoadedUrl());
		dialog(t).getDialog().cancel();
		waitFor(() -> dialog(t) == null);
		dropSessions();
		shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
		waitFor(() -> sessions().length() > 0);

		addDriveAccount();
		row(t, R.id.tutorial_account_image_gdrive).performClick();
		waitFor(() -> dialog(t) != null);
		ListView list = (ListView) dialog(t).getView().findViewById(R.id.listview_accounts);
		dropSessions();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The dialog is cancelled right after the click, before the failing Drive request can
		// return.
		dialog(t).getDialog().cancel();
		waitFor(() -> sessions().length() > 0);
	}

	private static void disconnectTwitter() throws Exception {
		synchronized (server.state()) {
			server.state().getJSONObject("services").getJSONObject("twitter").put("state", "invalid");
		}
	}

	private static DialogFragment dialog(TutorialActivity t) {
		return (DialogFragment) t.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	private static View row(Activity a, int imageId) {
		// A row is clicked through its image's parent.
		return (View) a.findViewById(imageId).getParent();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
