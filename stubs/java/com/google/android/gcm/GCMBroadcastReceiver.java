// Stand-in for the GCM client library's GCMBroadcastReceiver, the receiver the manifest names: a
// push service can't be had here, but a REGISTRATION or RECEIVE broadcast is passed on to the
// app's GCMIntentService as GCM does (without GCM's wake lock).
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		// The broadcast's result code is left unset; the library sets it to RESULT_OK.
		GCMRegistrar.startIntentService(context, intent);
	}
}
