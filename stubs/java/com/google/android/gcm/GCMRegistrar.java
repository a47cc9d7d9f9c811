// Stand-in for the GCM client library's GCMRegistrar: a push service can't be had here. register
// makes a registration id on the device, keeps it in preferences and starts the app's
// GCMIntentService with a REGISTRATION intent, so its onRegistered runs as after a real answer.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	
	public static void register(Context context, String... senderIds) {
		// No sender ids are checked or sent; the library throws IllegalArgumentException when none
		// are given.
		String regId = "local-" + UUID.randomUUID().toString();
		setRegistrationId(context, regId);
		
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		startIntentService(context, intent);
	}
	
	/**
	 * Drops the registration id; GCMIntentService.onUnregistered gets the old one.
	 */
	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		// The id is cleared at once; the library clears it only when GCM answers the unregister
		// request.
		setRegistrationId(context, "");
		
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, regId);
		startIntentService(context, intent);
	}
	
	/**
	 * The stored registration id, "" when not registered.
	 */
	public static String getRegistrationId(Context context) {
		// No app-version check is made; the library returns "" once the app has been updated since
		// it registered.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}
	
	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}
	
	private static void setRegistrationId(Context context, String regId) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.commit();
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
	
	/**
	 * Hands the intent to <package>.GCMIntentService, the service the manifest declares.
	 */
	static void startIntentService(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
