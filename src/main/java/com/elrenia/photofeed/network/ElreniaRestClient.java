/*
 * Sends HTTP requests to one server and hands each answer back as JSON. get, post and delete all
 * go to sendRequest, which queues a job on a single background thread. The job builds the URL from
 * getBaseUrl, attaches stored cookies, writes a form body for POST, reads the status and body, and
 * saves the answer's cookies in the shared CookieManager. deliver then posts the outcome to the
 * main thread, where the handler gets onSuccess, onFailure or, for a 401, onMissingSession. With
 * one thread, requests finish in the order they were queued, so each request sends the cookies set
 * by the ones before it.
 */
package com.elrenia.photofeed.network;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elrenia.photofeed.network.http.JsonHttpResponseHandler;
import com.elrenia.photofeed.network.http.RequestParams;
import com.elrenia.photofeed.ui.ElreniaApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client of the Elrenia server. Requests run one after another on a background thread; the
 * handler is called on the main thread. The session cookie is kept between requests.
 */
public class ElreniaRestClient {
	
	// The system property wins over the default, e.g. for a local replacement server.
	private static final String SERVER_URL_PROPERTY = "elrenia.server.url";
	private static final String DEFAULT_SERVER_URL = "https://core.service.example";
	private static final String ENCODING = "UTF-8";
	/**
	 * Applies separately to connecting and to each read, in milliseconds, so a slow answer can
	 * take longer than 30 s in total.
	 */
	private static final int TIMEOUT = 30000;
	
	/**
	 * Created lazily by getInstance; the synchronized method keeps two threads from each creating
	 * one.
	 */
	private static ElreniaRestClient instance = null;
	
	/**
	 * A null store gives CookieManager its default in-memory store, so cookies last only as long
	 * as this instance; ACCEPT_ALL keeps every cookie the server sets.
	 */
	private final CookieManager mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	/**
	 * One thread, so requests never overlap and run strictly in submission order.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	protected ElreniaRestClient() {
	}
	
	public static synchronized ElreniaRestClient getInstance() {
		if (instance == null) {
			instance = new ElreniaRestClient();
		}
		return instance;
	}
	
	/**
	 * The server's address; the service sign-in pages are loaded from it too.
	 */
	public static String getBaseUrl() {
		return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
	}
	
	public void get(String path, RequestParams params, JsonHttpResponseHandler handler) {
		sendRequest("GET", path, params, handler);
	}
	
	public void post(String path, RequestParams params, JsonHttpResponseHandler handler) {
		sendRequest("POST", path, params, handler);
	}
	
	public void delete(String path, JsonHttpResponseHandler handler) {
		sendRequest("DELETE", path, null, handler);
	}
	
	public void delete(String path, RequestParams params, JsonHttpResponseHandler handler) {
		sendRequest("DELETE", path, params, handler);
	}
	
	private void sendRequest(final String method, final String path, final RequestParams params, final JsonHttpResponseHandler handler) {
		mExecutor.execute(new Runnable() {
			public void run() {
				String sParams = params != null ? params.getParamString() : "";
				// The path is appended as given, so callers pass it with its leading slash, e.g.
				// "/items/42/favorite".
				String sUrl = getBaseUrl() + path;
				// POST sends the parameters as its form body, the other methods in the query.
				if (!method.equals("POST") && sParams.length() > 0) {
					sUrl += "?" + sParams;
				}
				
				int iStatus;
				String sBody;
				try {
					// A malformed URL throws here and reaches the handler through onFailure, like
					// any I/O error.
					URI oUri = new URI(sUrl);
					HttpURLConnection conn = (HttpURLConnection) oUri.toURL().openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setRequestMethod(method);
					
					// Cookies stored from earlier answers for this URL.
					Map<String, List<String>> oCookies = mCookieManager.get(oUri, new HashMap<String, List<String>>());
					// Each entry is a request header name with its cookie values; empty lists are
					// skipped so no empty header is sent.
					for (Map.Entry<String, List<String>> entry : oCookies.entrySet()) {
						if (!entry.getValue().isEmpty()) {
							conn.setRequestProperty(entry.getKey(), TextUtils.join("; ", entry.getValue()));
						}
					}
					
					if (method.equals("POST")) {
						byte[] aBody = sParams.getBytes(ENCODING);
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + ENCODING);
						// A fixed length sets Content-Length and lets the body stream out without
						// being buffered by the connection.
						conn.setFixedLengthStreamingMode(aBody.length);
						OutputStream out = conn.getOutputStream();
						out.write(aBody);
						out.close();
					}
					
					// Sends the request, with the POST body written above, and waits for the
					// status line.
					iStatus = conn.getResponseCode();
					// Stored before the body is read and before any status check, so cookies from
					// error answers, a 401 included, are kept too.
					mCookieManager.put(oUri, conn.getHeaderFields());
					
					// For a status of 400 or more, getInputStream throws, so the error stream is
					// read; it can be null when there is no body, which gives "".
					InputStream in = iStatus >= 400 ? conn.getErrorStream() : conn.getInputStream();
					sBody = in != null ? read(in) : "";
					conn.disconnect();
				} catch (final Exception e) {
					// A null handler means the caller ignores the outcome, so the error is
					// dropped.
					if (handler != null) {
						postToMainThread(new Runnable() {
							public void run() {
								handler.onFailure(e);
							}
						});
					}
					return;
				}
				
				// Reached only when both status and body were read without an exception.
				deliver(iStatus, sBody, handler);
			}
		});
	}
	
	/**
	 * Hands the answer to the handler on the main thread. A 401 first asks the application to
	 * open a new session.
	 */
	private void deliver(final int iStatus, final String sBody, final JsonHttpResponseHandler handler) {
		// Runs even when the handler is null, so every 401 sends the broadcast.
		if (iStatus == HttpURLConnection.HTTP_UNAUTHORIZED) {
			postToMainThread(new Runnable() {
				public void run() {
					ElreniaApplication.getAppContext().sendBroadcast(new Intent(ElreniaApplication.RECALL_SESSION));
					if (handler != null) handler.onMissingSession();
				}
			});
			return;
		}
		
		if (handler == null) return;
		
		postToMainThread(new Runnable() {
			public void run() {
				// Any status outside 200–299 becomes onFailure, with the status and body in the
				// message.
				if (iStatus < 200 || iStatus >= 300) {
					handler.onFailure(new IOException("HTTP " + iStatus + ": " + sBody));
					return;
				}
				
				JSONObject oResponse;
				try {
					// A body that is empty or a JSON array throws here, so the handler gets
					// onFailure rather than onSuccess.
					oResponse = new JSONObject(sBody);
				} catch (Exception e) {
					handler.onFailure(e);
					return;
				}
				handler.onSuccess(oResponse);
			}
		});
	}
	
	private static void postToMainThread(Runnable r) {
		// A new Handler per call still posts to the main looper's single queue, so posts run in
		// order.
		new Handler(Looper.getMainLooper()).post(r);
	}
	
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] aBuffer = new byte[4096];
		int iRead;
		while ((iRead = in.read(aBuffer)) != -1) {
			out.write(aBuffer, 0, iRead);
		}
		in.close();
		// The bytes are gathered first and decoded once, so a multi-byte character split across
		// two 4096-byte reads is still decoded whole.
		return out.toString(ENCODING);
	}
}
