// Stand-in for Flurry's analytics library (an analytics service, not rebuilt here):
// it only logs the sessions and the events it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "session start: " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "session end");
	}

	public static void onEvent(String eventId)
	{
		Log.i(TAG, "event: " + eventId);
	}
}
