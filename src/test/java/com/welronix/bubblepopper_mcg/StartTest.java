package com.welronix.bubblepopper_mcg;

import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;
import com.welronix.ui.control.Button;
import com.welronix.util.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class StartTest {
	@Test
	public void gameStartsThroughTheSplashToTheMainMenu() {
		Device device = Device.start(ABPApp.class);
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getSceneStack().size() == 1, 60000);
		for (int tag : new int[] { MainScene.PLAY_TAG, MainScene.LEADERBOARD_TAG, MainScene.INFO_TAG }) {
			Rect r = device.find(v -> v instanceof Button && ((Button) v).tag == tag);
			assertTrue("button " + tag + " on screen at " + r, r.getX() >= 0 && r.getY() >= 0 && r.getWidth() > 0
					&& r.getX() + r.getWidth() <= Device.WIDTH && r.getY() + r.getHeight() <= Device.HEIGHT);
		}
	}
}
