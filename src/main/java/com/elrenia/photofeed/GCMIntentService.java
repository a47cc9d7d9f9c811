/*
 * Turns each incoming push message that carries extras into a status-bar notification with a
 * custom layout, then records a "push_received" analytics event. onMessage hands the extras bundle
 * to generateNotification, while the registration, unregistration and error callbacks do nothing.
 * Tapping the notification opens SplashActivity.
 */
package com.elrenia.photofeed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.elrenia.photofeed.ui.SplashActivity;
import com.elrenia.photofeed.utils.MixPanelUtils;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The superclass receives the sender id that the base service registers with.
		super("YOUR_GCM_SENDER_ID");
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId) {
		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		
	}

	@Override
	protected void onMessage(Context context, Intent data) {
		
		Bundle extras = data.getExtras();
		
		// A message without extras produces neither a notification nor an analytics event.
		if (extras != null) {
			generateNotification(context,extras);
		}
	}

	@Override
	public void onError(Context context, String errorId) {

	}

	private static void generateNotification(Context context, Bundle extras) {
		if (extras != null) {
			
			// A push without a "message" extra gets a notification with empty text.
			String message = extras.getString("message", "");
	
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
	
			Intent notificationIntent = new Intent(context, SplashActivity.class);
			// NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
			// with SINGLE_TOP reuses a running SplashActivity instead of stacking another.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
			Notification notification = new Notification(
					R.drawable.notification, message, System
							.currentTimeMillis());
			notification.defaults |= Notification.DEFAULT_SOUND;
	
			
			// The notification removes itself once tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
	
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
	
			notification.contentIntent = contentIntent;
			
			RemoteViews contentView = new RemoteViews(context.getPackageName(),
					R.layout.notification_layout);
			contentView.setImageViewResource(R.id.image, R.drawable.icon);
	      
			contentView.setTextViewText(R.id.title,context.getString(R.string.app_name) );
			
			// Only the layout text is trimmed; the ticker text passed to the Notification
			// constructor keeps the raw message.
			contentView.setTextViewText(R.id.text,message.trim() );
			
			notification.contentView = contentView;
	
			// The id is the low 32 bits of the current millisecond, so pushes normally get
			// distinct ids and do not replace one another; two pushes in the same millisecond
			// share an id, and the second replaces the first.
			mNotificationManager.notify((int) (System.currentTimeMillis()),
					notification);
			
			MixPanelUtils.getInstance(context).trackMixPanelEvent("push_received", null);
		}
	}
}
