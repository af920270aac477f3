package com.welronix.bubblepopper_mcg;

/**
 * The game in the maker's demo flavour with a buy URL: ABPApp's flavour fields as a demo build sets
 * them, before onCreate reads them.
 */
public class DemoABPApp extends ABPApp
{
	public static final String BUY_URL = "market://details?id=com.welronix.bubblepopper";

	{
		// These run in the constructor, before onCreate reads them.
		demoMode = true;
		buyNowURL = BUY_URL;
	}
}
