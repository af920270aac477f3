/*
 * Starts a game from the SetupSAM button and pauses the activity, which must leave both the
 * ABPGame and ABPStats stores holding data. After the resume, the same board stays paused until
 * the Play button is tapped.
 */
package com.welronix.bubblepopper_mcg.savedgame;

import static org.junit.Assert.assertNotNull;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.system.saving.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class SystemPauseSavesGameTest {
	@Test
	public void theActivityPausedMidGameSavesItAndComesBackBehindThePauseMenu() {
		Device device = Device.start(ABPApp.class);
		GameBoard board = Play.newGame(device, "ui.Button.SetupSAM");
		device.pause();
		assertNotNull(Store.readData("ABPGame"));
		assertNotNull(Store.readData("ABPStats"));

		device.resume();
		// The pause menu's MainMenu button appearing shows the resumed activity came back to the
		// pause menu rather than straight into play.
		device.ready(Device.button("ui.Button.MainMenu"));
		device.waitFor(() -> board.isPaused(), 5000);
		device.tapWhenReady(Device.button("ui.Button.Play"));
		device.waitFor(() -> !board.isPaused(), 10000);
	}
}
