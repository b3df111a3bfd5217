/*
 * Handles push registration callbacks, keeping the registration id and a "notifocationInit"
 * counter in Prefs, and turns each pushed "message" extra into a notification.
 */
package com.talberel.aid220999;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService
{
	private static final String LOGTAG = "GCMIntentService";

	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Log.i(LOGTAG, "onRegistered: " + registrationId);
		Prefs.addKey(context, "deviceRegistrationID", registrationId);
		Prefs.addKey(context, "notifocationInit", "3");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Log.i(LOGTAG, "onUnregistered");
		// Writing null removes the key, so later reads of the id return null.
		Prefs.addKey(context, "deviceRegistrationID", null);
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		DeviceRegistrar.notifyUser(context, intent.getStringExtra("message"));
	}

	@Override
	protected void onError(Context context, String errorId)
	{
		Log.e(LOGTAG, "onError: " + errorId);
		String tries = Prefs.getKey(context, "notifocationInit");
		// Counts failures starting from 0 when the key is unset: null becomes "1" and "3" becomes
		// "4".
		Prefs.addKey(context, "notifocationInit", String.valueOf((tries == null ? 0 : Integer.parseInt(tries)) + 1));
	}
}
