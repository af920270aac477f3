package com.welronix.host;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the game under Robolectric with the host stand-ins, lets it run through the splash to the
 * main menu, prints what is on screen and stops: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class Start {
	@Test
	public void start() {
		Device device = Device.start(ABPApp.class);
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene, 60000);
		System.out.println(device.screen());
	}
}
