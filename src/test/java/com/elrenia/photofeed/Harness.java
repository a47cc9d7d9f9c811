/*
 * Base for the app's Robolectric tests. It starts a StubServer for the class and points the app at
 * it through system properties, then swaps in a new server and clears singletons after every test.
 * Subclasses open screens through start, follow and signIn, each of which records the controller
 * in last. They synchronize on server.state() whenever they read or change the server's JSON.
 * waitFor is how tests wait: it runs the main looper while replies arrive on other threads, so
 * assertions about network results belong after it.
 */
package com.elrenia.photofeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elrenia.photofeed.models.User;
import com.elrenia.photofeed.ui.ElreniaApplication;
import com.elrenia.photofeed.ui.SplashActivity;
import com.elrenia.photofeed.ui.TutorialPage2Fragment;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

/**
 * Runs the app under Robolectric against the stub server. Each test gets a fresh server, started
 * before its Application is created, so ElreniaApplication's start-up calls reach it too.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {

	/**
	 * Reassigned by startServer after every test, so a reference kept from an earlier test points
	 * at a stopped server.
	 */
	protected static StubServer server;

	/**
	 * AccountManager keys auth tokens by account and by this token type string. A lookup with any
	 * other string would not find the token that addDriveAccount stores.
	 */
	private static final String DRIVE_SCOPE = "oauth2:https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/drive.file https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile https://docs.googleusercontent.com/";

	@BeforeClass
	public static void startServer() {
		server = StubServer.start();
		// The API and the image proxy both go to the same server.
		System.setProperty("elrenia.server.url", server.url());
		System.setProperty("elrenia.imageproxy.url", server.url());
	}

	/** The app keeps process-wide singletons; each test gets a new Application, so new ones too. */
	@After
	public void freshServerAndSingletons() throws Exception {
		// The old server is stopped before a new one starts. startServer then resets both URL
		// properties, which also undoes goOffline.
		server.stop();
		startServer();
		// The names must match the declared fields exactly, or getDeclaredField throws
		// NoSuchFieldException and the teardown fails.
		clearStatic(User.class, "instance");
		clearStatic(TutorialPage2Fragment.class, "pageFragment");
	}

	/**
	 * Sets a static field to null by reflection. setAccessible lets it reach fields that are not
	 * public.
	 */
	protected static void clearStatic(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static ElreniaApplication app() {
		return (ElreniaApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; requests answer on background threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// The 15-second deadline is wall-clock time. Each round runs whatever is queued on the
		// main looper, then sleeps 10 ms so background threads can post replies. The final idle
		// runs work that the last reply queued, even when the condition was true from the start.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) {
		// getNextStartedActivity takes the intent off the queue, so each follow consumes one
		// start.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return (T) start(intent);
	}

	protected static Activity start(Intent intent) {
		try {
			// The activity class comes from the intent's component name. setup() takes the
			// activity through create, start and resume, so its views exist before it is returned.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			last = Robolectric.buildActivity(cls, intent).setup();
			return last.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The controller of the activity that start, follow or signIn started last. */
	protected static ActivityController<? extends Activity> last;

	/** Signs in through the splash screen's Facebook button and returns the screen it opens. */
	protected static <T extends Activity> T signIn() {
		// The splash is built directly rather than through start, so last ends up as the screen
		// that follow opens, not the splash.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.splash_imagebutton_signin_facebook).performClick();
		// The sign-in reply comes off the main thread. peek leaves the intent in the queue for
		// follow to take.
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return follow(splash);
	}

	/** The state of a service in the server, "valid" or "invalid". */
	protected static String service(String name) throws Exception {
		synchronized (server.state()) {
			// Throws JSONException if the services object has no entry for this name.
			return server.state().getJSONObject("services").getJSONObject(name).getString("state");
		}
	}

	/** Points the app at a closed port of this machine, as when the network is down; each test's new server points it back. */
	protected static void goOffline() {
		System.setProperty("elrenia.server.url", "http://127.0.0.1:1");
	}

	/** The sessions that the server holds, by id. */
	protected static JSONObject sessions() {
		synchronized (server.state()) {
			// optJSONObject returns null when there is no sessions entry.
			return server.state().optJSONObject("sessions");
		}
	}

	/** The server forgets every session, so the app's next request gets a 401. */
	protected static void dropSessions() throws Exception {
		synchronized (server.state()) {
			server.state().put("sessions", new JSONObject());
		}
	}

	/** A Google account whose Drive token AccountManager hands out. */
	protected static void addDriveAccount() {
		// The account and an authenticator for its type are added to the shadow AccountManager
		// before the token is set for that account.
		AccountManager am = AccountManager.get(app());
		Account account = new Account("ana@gmail.example", "com.google");
		shadowOf(am).addAccount(account);
		shadowOf(am).addAuthenticator("com.google");
		am.setAuthToken(account, DRIVE_SCOPE, "ya29.drive");
	}

	/** What the WebView would do: open the sign-in page, which redirects to the callback. */
	protected static String browse(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are switched off so the 302 and its Location header can be read instead of
		// followed.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The row of this position of a gallery list, scrolled into view. */
	protected static View row(ListView list, int pos) {
		// setSelection only requests a scroll, so the looper is pumped until the position is on
		// screen. ListView keeps only visible rows as children, hence the index subtraction.
		// Example: with rows 27 to 32 visible, position 29 is child 2.
		list.setSelection(pos);
		waitFor(() -> list.getFirstVisiblePosition() <= pos && pos <= list.getLastVisiblePosition());
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	protected static String caption(View row) {
		return ((TextView) row.findViewById(R.id.item_photo_caption)).getText().toString();
	}

	/** The texts that the views under root show, in order. */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not visible is skipped together with everything under it. A TextView with
		// non-empty text adds that text. Any other view, or a TextView with empty text, adds its
		// content description if it has one. Children are then visited depth first in child order.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		else if (v.getContentDescription() != null) out.add(v.getContentDescription().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}
}
