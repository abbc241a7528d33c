/*
 * Receives the alarm broadcasts scheduled by CompanionActivity.scheduleNotification and turns each
 * one into a notification whose tap opens CompanionActivity. The small icon is looked up by
 * resource name at run time.
 */
package com.ralverio.untildawn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
	
	public static final String NOTIFICATION_MESSAGE	= "NotificationMessage";
	public static final String NOTIFICATION_TITLE	= "NotificationTitle";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Get our notification settings
	    Bundle bundle = intent.getExtras();
	    // Both extras are expected, as scheduleNotification puts them into every alarm intent.
	    String message = bundle.getString(NOTIFICATION_MESSAGE);
	    String title = bundle.getString(NOTIFICATION_TITLE);
	    postLocalNotification(title, message, context);
	}
	
	public void postLocalNotification(String title, String message, Context context)
	{
		// This activity will trigger when we take action
		Intent intent = new Intent(context, CompanionActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all notifications.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Send the notification
		Notification notification = new NotificationCompat.Builder(context)
			.setContentTitle(title)
			.setContentText(message)
			.setSmallIcon(context.getResources().getIdentifier("udcanotification", "drawable", "com.ralverio.untildawn"))
			.setContentIntent(pendingIntent)
			.setAutoCancel(true)
			.build();
		
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Fixed ID 0 means each new notification replaces the one still shown; setAutoCancel
		// removes it once tapped.
		notificationManager.notify(0, notification);
	}
}
