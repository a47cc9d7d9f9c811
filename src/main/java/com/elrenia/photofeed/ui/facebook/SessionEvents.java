/*
 * Relays the end of a Facebook sign-in to every listener in one static list. onLoginSuccess and
 * onLoginError call each listener in the order it was added. Listeners stay until removed, and a
 * listener added twice is called twice.
 */
package com.elrenia.photofeed.ui.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners how a Facebook sign-in ended.
 */
public class SessionEvents {
	
	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	
	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}
	
	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}
	
	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}
	
	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}
	
	/**
	 * Result of a sign-in.
	 */
	public static interface AuthListener {
		
		public void onAuthSucceed();
		
		public void onAuthFail(String error);
	}
}
