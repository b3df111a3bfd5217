// Stand-in for the GCM client library's GCMRegistrar (not served by any registry). There is no push
// server here: register makes a registration id for this app and sender and hands it to the app's
// <package>.GCMIntentService by a registration intent, as GCM does; unregister hands it the "unregistered" answer.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar
{
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String TAG = "GCMRegistrar";

	/**
	 * Never throws here. The library's throws when the device lacks Google services.
	 */
	public static void checkDevice(Context context)
	{
		Log.i(TAG, "checkDevice: no Google services needed by this stand-in");
	}

	public static void register(Context context, String... senderIds)
	{
		String id = UUID.nameUUIDFromBytes((context.getPackageName() + Arrays.toString(senderIds)).getBytes()).toString();
		context.startService(registration(context).putExtra("registration_id", id));
	}

	public static void unregister(Context context)
	{
		context.startService(registration(context).putExtra("unregistered", context.getPackageName()));
	}

	private static Intent registration(Context context)
	{
		return new Intent(ACTION_REGISTRATION).setClassName(context, context.getPackageName() + ".GCMIntentService");
	}
}
