// Stand-in for the GCM client library's GCMBaseIntentService (not served by any registry): turns the
// registration intents of the GCMRegistrar stand-in, and a received message, into the app's callbacks.
package com.google.android.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GCMBaseIntentService extends Service
{
	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Runs the callbacks on the caller's thread. The library's class is an IntentService and uses
	 * a worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction()))
		{
			onMessage(this, intent);
		}
		else if (intent != null && GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction()))
		{
			if (intent.getStringExtra("error") != null)
			{
				onError(this, intent.getStringExtra("error"));
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				onUnregistered(this, intent.getStringExtra("unregistered"));
			}
			else
			{
				onRegistered(this, intent.getStringExtra("registration_id"));
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
