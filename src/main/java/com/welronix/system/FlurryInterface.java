/*
 * Static switch around a FlurryAgent analytics session. startFlurry enables logging and opens a
 * session only while none is running. Events are sent only after enabling, and destroyFlurry ends
 * the session so that a later start opens a new one.
 */
package com.welronix.system;

import com.flurry.android.FlurryAgent;

import java.util.Hashtable;

public class FlurryInterface
{
	private static boolean useFlurry = false;
	private static boolean flurryRunning = false;
	
	public static boolean canUseFlurry()
	{
		return useFlurry;
	}
	
	public static void destroyFlurry()
	{
		if(FlurryInterface.canUseFlurry())
		{
			FlurryAgent.onEndSession(ConcreteApplication.getConcreteApplication().getApplicationContext());
			flurryRunning = false;
		}
	}
	
	public static void logFlurryEvent(String string, Hashtable dict)
	{
		if(FlurryInterface.canUseFlurry())
		{
			FlurryAgent.onEvent(string, dict);
		}
	}
	
	public static void setFlurry()
	{
		useFlurry = true;
	}
	
	public static void startFlurry(String key)
	{
		setFlurry();
		if(FlurryInterface.canUseFlurry() && !flurryRunning)
		{
			FlurryAgent.onStartSession(ConcreteApplication.getConcreteApplication().getApplicationContext(), key);
			flurryRunning = true;
		}
	}
}
