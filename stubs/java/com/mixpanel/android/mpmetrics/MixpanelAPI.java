// Stand-in for Mixpanel's MixpanelAPI: an analytics service can't be had here (and the library
// ships only as an AAR). Each tracked event is written to the log (tag "MixpanelAPI") with its
// properties and the registered super properties merged in.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAPI {
	
	private static final String LOGTAG = "MixpanelAPI";
	
	private final String mToken;
	private final JSONObject mSuperProperties = new JSONObject();
	
	private MixpanelAPI(String token) {
		mToken = token;
	}
	
	/**
	 * A new instance; MixPanelUtils keeps the app's one.
	 */
	public static MixpanelAPI getInstance(Context context, String token) {
		// Each call makes a fresh instance with no super properties; the library returns one
		// shared instance per token.
		return new MixpanelAPI(token);
	}
	
	/**
	 * Logs the event with the super properties and then its own properties (which win on the
	 * same key). properties may be null.
	 */
	public synchronized void track(String eventName, JSONObject properties) {
		JSONObject oEvent = new JSONObject();
		try {
			merge(oEvent, mSuperProperties);
			if (properties != null) merge(oEvent, properties);
			oEvent.put("token", mToken);
		} catch (JSONException e) {
			Log.e(LOGTAG, "Bad properties for event " + eventName, e);
		}
		Log.i(LOGTAG, "track " + eventName + " " + oEvent.toString());
	}
	
	/**
	 * Adds the properties to every later event. A key given again replaces its value.
	 */
	public synchronized void registerSuperProperties(JSONObject superProperties) {
		try {
			// Kept only in memory; the library saves super properties in preferences, so later
			// launches keep them.
			merge(mSuperProperties, superProperties);
		} catch (JSONException e) {
			Log.e(LOGTAG, "Bad super properties", e);
		}
	}
	
	private static void merge(JSONObject to, JSONObject from) throws JSONException {
		Iterator<?> keys = from.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			to.put(key, from.get(key));
		}
	}
}
