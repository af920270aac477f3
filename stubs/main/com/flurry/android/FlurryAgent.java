/*
 * Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent), which no package
 * registry serves. It sends nothing anywhere: it logs each call it is given to the Android log
 * under the tag "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey)
	{
		Log.i(TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context)
	{
		Log.i(TAG, "onEndSession");
	}

	public static void onEvent(String eventId, Map parameters)
	{
		Log.i(TAG, "onEvent " + eventId + (parameters == null ? "" : " " + parameters));
	}
}
