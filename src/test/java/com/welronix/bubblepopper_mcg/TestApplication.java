package com.welronix.bubblepopper_mcg;

import com.welronix.system.ConcreteApplication;

import org.robolectric.Robolectric;

/**
 * A bare activity in the game's package, so that the engine finds the game's resources (layout, strings),
 * with the engine's statics set up. It starts no game.
 */
public class TestApplication extends ConcreteApplication
{
	public static void start()
	{
		// Statics are set up after create, as ABPApp.onCreate does after super.onCreate.
		Robolectric.buildActivity(TestApplication.class).create().get().initAllStatics();
	}
}
