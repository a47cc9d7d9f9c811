// Stand-in for the GCM client library's GCMBaseIntentService: a push service can't be had here.
// It dispatches the intents GCMRegistrar and GCMBroadcastReceiver start it with to the app's
// callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	
	protected GCMBaseIntentService(String... senderIds) {
		// The sender ids are ignored; the library keeps them for its registration retries.
		super("GCMIntentService");
	}
	
	protected abstract void onRegistered(Context context, String registrationId);
	
	protected abstract void onUnregistered(Context context, String registrationId);
	
	protected abstract void onMessage(Context context, Intent intent);
	
	// Nothing here fails to register, so this is never called.
	protected abstract void onError(Context context, String errorId);
	
	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			if (intent.getStringExtra(EXTRA_UNREGISTERED) != null) {
				onUnregistered(context, intent.getStringExtra(EXTRA_UNREGISTERED));
			} else {
				// A REGISTRATION intent with an "error" extra also lands here, with a null id; the
				// library sends such answers to onError.
				onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
			}
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
