/*
 * Receives the outcome of one request as overridable callbacks. For a non-null handler,
 * ElreniaRestClient calls exactly one of them per request, and onMissingSession falls back to
 * onFailure, so a subclass that overrides only onFailure still sees 401s.
 */
package com.elrenia.photofeed.network.http;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Callbacks of an ElreniaRestClient request, all called on the main thread. Override the ones
 * needed; the defaults do nothing.
 */
public class JsonHttpResponseHandler {
	
	/**
	 * A 2xx answer whose body is a JSON object.
	 */
	public void onSuccess(JSONObject response) {
	}
	
	/**
	 * An I/O error, an HTTP error other than 401, or a body that is not a JSON object.
	 */
	public void onFailure(Throwable e) {
	}
	
	/**
	 * An HTTP 401: the server has no session for this client. ElreniaRestClient has already
	 * broadcast ElreniaApplication.RECALL_SESSION. By default this is a failure.
	 */
	public void onMissingSession() {
		onFailure(new IOException("HTTP 401: missing session"));
	}
}
