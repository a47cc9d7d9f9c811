/*
 * Robolectric tests of launch, sign-in, the review prompt, offline start, session recovery and
 * push, run against the stub server and the "Elrenia" preferences that prefs reads. The first test
 * waits for work that launch does by itself, then reruns the application's onCreate. The later
 * tests sign in and then build new SplashActivity instances that act as fresh starts. Server state
 * is always read under a lock on the state object.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;

import com.elrenia.photofeed.ui.SplashActivity;
import com.elrenia.photofeed.ui.TutorialActivity;
import com.elrenia.photofeed.ui.phone.MyFeedsActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1, 2 and 15: start-up, sign-in and push. */
public class StartupTest extends Harness {

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("Elrenia", Context.MODE_PRIVATE);
	}

	@Test
	public void startUpFetchesPermissionsKeepsFirstLaunchAndRestoresTheSession() throws Exception {
		waitFor(() -> prefs().contains("FB_permissions"));
		String needed;
		synchronized (server.state()) {
			// join puts quotes around each string, and replace strips them. For example,
			// ["email","photos"] becomes email,photos, the form the app must have stored.
			needed = server.state().getJSONArray("fb_permissions").join(",").replace("\"", "");
		}
		assertEquals(needed, prefs().getString("FB_permissions", null));
		long firstLaunch = prefs().getLong("review_time", 0);
		assertTrue(firstLaunch > 0);

		signIn();
		String token = app().getFacebook().getAccessToken();
		// Clearing the token and running onCreate again acts like a new start. The session must
		// come back from storage, while review_time, the first launch time, keeps its value.
		app().getFacebook().setAccessToken(null);
		app().onCreate();
		assertEquals(token, app().getFacebook().getAccessToken());
		assertTrue(app().getFacebook().isSessionValid());
		assertEquals(firstLaunch, prefs().getLong("review_time", 0));
	}

	@Test
	public void signInGoesToTheTutorialFirstThenStraightToMyFeeds() throws Exception {
		assertTrue(signIn() instanceof TutorialActivity);
		assertEquals("1000042", app().getElreniaUser().getUserId());
		assertEquals("Ana Lima", app().getElreniaUser().getUsername());
		assertNotNull(app().getElreniaUser().getSessionId());
		assertTrue(app().getElreniaUser().getService("twitter").isStateValid());

		// A start with a stored session hides the sign-in button and moves on by itself to My
		// Feeds, whereas the first sign-in led to the tutorial.
		SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(View.INVISIBLE, again.findViewById(R.id.splash_imagebutton_signin_facebook).getVisibility());
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		assertTrue(follow(again) instanceof MyFeedsActivity);
	}

	@Test
	public void reviewPromptShowsOnceAfterSixDays() {
		signIn();
		// 7 * 24 * 3600 * 1000 = 604800000 ms, seven days back, which is more than six. The 7L
		// keeps the arithmetic in long.
		prefs().edit().putLong("review_time", System.currentTimeMillis() - 7L * 24 * 3600 * 1000).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.alert_review_text), shadowOf(review).getMessage().toString());
		review.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertTrue(follow(splash) instanceof MyFeedsActivity);

		SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> shadowOf(later).peekNextStartedActivity() != null);
		// assertSame shows that no new dialog was made, so once declined the prompt does not come
		// back.
		assertSame(review, ShadowAlertDialog.getLatestAlertDialog());

		// Back, instead of a button, declines too.
		shadowOf(later).getNextStartedActivity();
		// First takes the start left pending by later, so the next wait sees only backed's start.
		// Then review_time_done is cleared so the prompt is due again.
		prefs().edit().putBoolean("review_time_done", false).commit();
		SplashActivity backed = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Waits for a dialog other than the declined one. cancel stands for the back key, and the
		// splash must still go on to My Feeds.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != review);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		waitFor(() -> shadowOf(backed).peekNextStartedActivity() != null);
		assertTrue(follow(backed) instanceof MyFeedsActivity);
	}

	@Test
	public void noNetworkShowsAnAlertAndAFailedSignInBringsTheButtonBack() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the alert already exists when setup returns, so it is read right
		// away.
		shadowOf(cm).setActiveNetworkInfo(null);
		goOffline();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.alert_no_connection_text), shadowOf(alert).getMessage().toString());

		View button = splash.findViewById(R.id.splash_imagebutton_signin_facebook);
		button.performClick();
		// The spinner shows as soon as the button is clicked. The failed sign-in must bring the
		// button back, hide the spinner and start nothing.
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_progressbar).getVisibility());
		waitFor(() -> button.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_progressbar).getVisibility());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aMissingSessionIsReopenedAndTheRequestRepeated() throws Exception {
		signIn();
		// With the server's sessions dropped, the stream request must reopen a session and repeat
		// itself. The one-element array lets the lambda hand its result out.
		dropSessions();
		List<?>[] got = new List<?>[1];
		app().getElreniaUser().setStreamsListener((streams, fromServer) -> got[0] = streams, true, false);
		waitFor(() -> got[0] != null);
		assertFalse(got[0].isEmpty());
		assertTrue(sessions().length() > 0);
	}

	@Test
	public void pushRegistersAtLaunchAndANotificationOpensTheApp() throws Exception {
		signIn();
		Iterator<String> ids = sessions().keys();
		// Reads device_token from the first session on the server. A non-empty value shows that
		// push registered during sign-in.
		String token = sessions().getJSONObject(ids.next()).optString("device_token");
		assertFalse(token.isEmpty());

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", " New photos ");
		push.setPackage(app().getPackageName());
		app().sendBroadcast(push);
		waitFor(() -> true);
		// The loop below has an empty body and skips started services until one carries the
		// receive action. A null result means none was started.
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null && !service.getAction().equals(push.getAction()));
		assertNotNull(service);
		// The service is built and run by hand, because Robolectric records started services
		// without running them.
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		// getSavedIntent returns the intent wrapped in the notification's PendingIntent, which
		// must open SplashActivity.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());

		// A push with extras but no message still becomes a notification.
		Intent bare = new Intent(push.getAction()).putExtra("collapse_key", "photos");
		// The count reaching 2 shows that the push without a message was turned into a
		// notification.
		Robolectric.buildService(GCMIntentService.class, bare).create().startCommand(0, 2);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 2);
	}
}
