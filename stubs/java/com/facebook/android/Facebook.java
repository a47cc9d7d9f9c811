// Stand-in for the Facebook Android SDK's Facebook class: a sign-in service that can't be had
// here; it talks to the Graph replacement in stubs/server (<elrenia.server.url>/graph). Only the
// members the app calls.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Facebook {
	
	private static final String SERVER_URL_PROPERTY = "elrenia.server.url";
	private static final String DEFAULT_SERVER_URL = "https://core.service.example";
	private static final String ENCODING = "UTF-8";
	
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	
	/**
	 * The Graph replacement serves one app, so the id is not needed.
	 */
	public Facebook(String appId) {
	}
	
	/**
	 * Signs in with the Graph replacement: POST oauth/access_token with the permissions as scope.
	 * The listener is called on the main thread: onComplete with access_token and expires_in,
	 * or onError when the request fails.
	 */
	public void authorize(Activity activity, final String[] permissions, final DialogListener listener) {
		// The activity argument is never used, so no login screen is shown and onCancel and
		// onFacebookError are never called; the SDK uses the activity to start single sign-on or
		// its login dialog.
		new Thread() {
			@Override
			public void run() {
				try {
					StringBuilder sScope = new StringBuilder();
					for (String permission : permissions) {
						if (sScope.length() > 0) sScope.append(',');
						sScope.append(permission);
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(graphUrl("oauth/access_token")).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(("scope=" + URLEncoder.encode(sScope.toString(), ENCODING)).getBytes(ENCODING));
					out.close();
					
					// An HTTP error throws here.
					JSONObject json = new JSONObject(read(conn.getInputStream()));
					final String sToken = json.getString("access_token");
					final long lExpiresIn = json.getLong("expires_in");
					postToMainThread(new Runnable() {
						public void run() {
							setAccessToken(sToken);
							setAccessExpires(System.currentTimeMillis() + lExpiresIn * 1000L);
							
							Bundle values = new Bundle();
							values.putString("access_token", sToken);
							values.putString("expires_in", String.valueOf(lExpiresIn));
							listener.onComplete(values);
						}
					});
				} catch (final Exception e) {
					postToMainThread(new Runnable() {
						public void run() {
							listener.onError(new DialogError(e.getMessage()));
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * The SDK finishes a single sign-on here. authorize starts no activity, so there is nothing to
	 * finish.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * There is no token service to extend against: no extension is started and the listener is
	 * never called.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
		return false;
	}
	
	/**
	 * Never, as there is no token service to extend against.
	 */
	public boolean shouldExtendAccessToken() {
		return false;
	}
	
	/**
	 * A token is set and it does not expire (0) or expires later.
	 */
	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}
	
	public String getAccessToken() {
		return mAccessToken;
	}
	
	public void setAccessToken(String token) {
		mAccessToken = token;
	}
	
	/**
	 * The time in ms when the token expires, 0 for never.
	 */
	public long getAccessExpires() {
		return mAccessExpires;
	}
	
	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
	
	/**
	 * Forgets the token on this device.
	 */
	public void logout(Context context) {
		// Only the fields are reset; the SDK's logout also clears cookies, expires the session on
		// the server, returns that answer as a String and throws IOException.
		setAccessToken(null);
		setAccessExpires(0);
	}
	
	/**
	 * Shows no dialog: the action (the app sends "apprequests") completes at once, on the main
	 * thread.
	 */
	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		postToMainThread(new Runnable() {
			public void run() {
				listener.onComplete(new Bundle());
			}
		});
	}
	
	/**
	 * Old REST call: params "method" names it, e.g. fql.query, and the other params are sent
	 * with it.
	 */
	public String request(Bundle parameters) throws MalformedURLException, IOException {
		Bundle params = new Bundle(parameters);
		params.remove("method");
		// With no "method" key this asks for method/null; the SDK throws IllegalArgumentException
		// instead.
		return request("method/" + parameters.getString("method"), params);
	}
	
	/**
	 * GET <graph>/graphPath with the params, the access token and format=json. Blocks; the answer
	 * body is returned also for an HTTP error, so Util.parseJson reports its "error".
	 */
	public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
		Bundle params = new Bundle(parameters);
		params.putString("format", "json");
		if (isSessionValid()) {
			params.putString("access_token", getAccessToken());
		}
		
		HttpURLConnection conn = (HttpURLConnection) new URL(graphUrl(graphPath) + "?" + encodeUrl(params)).openConnection();
		// An error without a body throws from getInputStream, e.g. FileNotFoundException for 404.
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : null;
		return read(in != null ? in : conn.getInputStream());
	}
	
	private static String graphUrl(String graphPath) {
		return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL) + "/graph/" + graphPath;
	}
	
	private static String encodeUrl(Bundle params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(URLEncoder.encode(key, ENCODING)).append('=').append(URLEncoder.encode(params.getString(key), ENCODING));
		}
		return sb.toString();
	}
	
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] aBuffer = new byte[4096];
		int iRead;
		while ((iRead = in.read(aBuffer)) != -1) {
			out.write(aBuffer, 0, iRead);
		}
		in.close();
		return out.toString(ENCODING);
	}
	
	private static void postToMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
	
	/**
	 * Result of authorize and dialog.
	 */
	public static interface DialogListener {
		
		public void onComplete(Bundle values);
		
		public void onFacebookError(FacebookError e);
		
		public void onError(DialogError e);
		
		public void onCancel();
	}
	
	/**
	 * Result of extendAccessTokenIfNeeded.
	 */
	public static interface ServiceListener {
		
		public void onComplete(Bundle values);
		
		public void onFacebookError(FacebookError e);
		
		public void onError(Error e);
	}
}
