/*
 * Wraps a single Mixpanel client created lazily from the first context passed in and reused for
 * all later calls, so every event and super property goes through the same token.
 */
package com.elrenia.photofeed.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

/**
 * One Mixpanel client for the whole app. Events and super properties go through it.
 */
public class MixPanelUtils {
	
	private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
	
	private static MixPanelUtils instance = null;
	
	private MixpanelAPI mMixpanel;
	
	protected MixPanelUtils(Context context) {
		mMixpanel = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
	}
	
	/**
	 * The context of the first call makes the client; later calls return it.
	 */
	public static MixPanelUtils getInstance(Context context) {
		if (instance == null) {
			instance = new MixPanelUtils(context);
		}
		return instance;
	}
	
	/**
	 * Null properties send the event with the super properties only.
	 */
	public void trackMixPanelEvent(String sEvent, JSONObject oProperties) {
		// Passes straight through; the client, not this class, queues and sends the event.
		mMixpanel.track(sEvent, oProperties);
	}
	
	/**
	 * These properties are added to every later event. A key given again replaces its value.
	 */
	public void addSuperProperties(JSONObject oSuperProperties) {
		mMixpanel.registerSuperProperties(oSuperProperties);
	}
}
