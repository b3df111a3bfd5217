/*
 * Shows a pushed message as a notification titled with the app name; tapping it opens GoWebApp and
 * dismisses the notification.
 */
package com.talberel.aid220999;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class DeviceRegistrar
{
	private static final String CHANNEL_ID = "messages";

	public static void notifyUser(Context context, String message)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String title = context.getString(R.string.app_name);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// From Android O a notification needs a channel, and every call posts to the same
			// "messages" channel id.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		Intent intent = new Intent(context, GoWebApp.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.splash)
			.setContentTitle(title)
			.setContentText(message)
			.setContentIntent(pending)
			.setAutoCancel(true);
		// The id comes from the millisecond clock cut to its low 32 bits, so it normally differs
		// between calls and new messages stack instead of replacing earlier ones.
		nm.notify((int) System.currentTimeMillis(), builder.build());
	}
}
