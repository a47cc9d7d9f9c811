/*
 * Saves, restores and clears a Facebook session's token and expiry in a private preferences file.
 * save stores the session's current values and restore writes them back into a session object.
 * After clear removes both, restore sets a null token and an expiry of 0.
 */
package com.elrenia.photofeed.ui.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps the Facebook access token and its expiry in preferences, so a later launch signs in
 * without the dialog.
 */
public class SessionStore {
	
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";
	
	/**
	 * The expiry is stored as the time in ms when the token ends (0 for a token that never ends).
	 */
	public static void save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		// commit writes synchronously, so the values are stored before save returns.
		editor.commit();
	}
	
	/**
	 * Puts the stored token back, or none if nothing is stored.
	 */
	public static void restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
	}
	
	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
