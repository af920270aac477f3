package com.welronix.ui.node;

import com.welronix.bubblepopper_mcg.TestApplication;
import com.welronix.system.Image;
import com.welronix.ui.Director;
import com.welronix.util.Size;

import java.lang.reflect.Constructor;

/**
 * The part of the game's start-up that views need, without GL or the Director running: the engine's
 * statics, the screen size, and the Director's own image factory (a private class it installs at start).
 */
class ViewTestSetup {
	static void start() throws Exception {
		TestApplication.start();
		// 480x320 is the size the views see as the screen.
		Director.screenSize = new Size.Int(480, 320);
		// The nested class is named by string because it is private. Renaming it breaks only at
		// run time.
		Constructor<?> factory = Class.forName("com.welronix.ui.Director$TextureImageFactory").getDeclaredConstructor();
		factory.setAccessible(true);
		Image.setImageFactory((Image.ImageFactory) factory.newInstance());
	}
}
