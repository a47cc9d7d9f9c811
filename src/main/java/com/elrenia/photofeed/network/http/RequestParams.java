/*
 * Collects request parameters and joins them into one URL-encoded string, which ElreniaRestClient
 * uses either as the query or as the POST body.
 */
package com.elrenia.photofeed.network.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value parameters of a request. ElreniaRestClient sends them as the form body of a POST and
 * as the query string of any other request.
 */
public class RequestParams {
	
	private static final String ENCODING = "UTF-8";
	
	/**
	 * Keeps first-insertion order; putting a key again changes its value but keeps its original
	 * position.
	 */
	private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();
	
	/**
	 * A null key or value is left out, so the parameter is not sent at all. A second put of the
	 * same key replaces the first value.
	 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			mParams.put(key, value);
		}
	}
	
	/**
	 * The parameters URL-encoded in UTF-8 and joined in insertion order, e.g. "a=1&b=x+y".
	 */
	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : mParams.entrySet()) {
				// The '&' goes before every pair but the first, so there is no leading or trailing
				// separator; no parameters give "".
				if (sb.length() > 0) sb.append('&');
				sb.append(URLEncoder.encode(entry.getKey(), ENCODING));
				sb.append('=');
				sb.append(URLEncoder.encode(entry.getValue(), ENCODING));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
		}
		return sb.toString();
	}
}
