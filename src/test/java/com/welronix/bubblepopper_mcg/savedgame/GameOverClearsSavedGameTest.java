/*
 * Saves a Timed game by leaving through the pause menu, resumes it, lets the shortened clock end
 * it and declines posting. The save must then be gone, no board kept, and Play must lead straight
 * to the setup menu instead of offering to resume.
 */
package com.welronix.bubblepopper_mcg.savedgame;

import static org.junit.Assert.assertNull;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class GameOverClearsSavedGameTest {
	@Test
	public void afterAGameOverPlayGoesStraightToTheSetupMenu() {
		Device device = Device.start(ABPApp.class);
		ABPApp.cheatLoseQuick = true; // five seconds on the clock
		Play.newGame(device, "ui.Button.SetupTimed");
		device.tapWhenReady(Device.button("ui.Button.Pause"));
		device.tapWhenReady(Device.button("ui.Button.MainMenu"));
		// The stored entry is what makes Play offer Resume next.
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Store.readData("ABPGame") != null, 30000);
		device.tapWhenReady(Device.button("ui.Button.MainPlay"));
		device.tapWhenReady(Device.button("ui.Button.ResumeGame"));
		Play.playing(device);

		// Busy-polls the dump for the post prompt, which appears once the game is over.
		for (long end = System.currentTimeMillis() + 60000; !device.screen().contains(Strings.getString("POST_TO_LEADERBOARDS_STR"));) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no game over:\n" + device.screen());
			}
		}
		Play.answer(device, "PromptView.cancelButton");
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Store.readData("ABPGame") == null, 30000);
		assertNull(ABPApp.getGameBoard());
		device.tapWhenReady(Device.button("ui.Button.MainPlay"));
		// Waiting for the Timed button shows that the setup menu came up directly.
		device.ready(Device.button("ui.Button.SetupTimed"));
	}
}
