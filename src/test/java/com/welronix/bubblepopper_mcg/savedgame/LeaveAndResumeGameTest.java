/*
 * Leaves a SAM game through the pause menu's Main Menu, which must write the saved game, then
 * chooses Resume and compares the restored board with the one that was left. describe sorts the
 * bubbles, so only their positions, colours and kinds count, not the order of the children.
 */
package com.welronix.bubblepopper_mcg.savedgame;

import static org.junit.Assert.assertEquals;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.scene.GameScene;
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
public class LeaveAndResumeGameTest {
	@Test
	public void mainMenuFromThePauseMenuSavesTheGameAndResumeBringsItBack() {
		Device device = Device.start(ABPApp.class);
		GameBoard board = Play.newGame(device, "ui.Button.SetupSAM");
		device.tapWhenReady(Device.button("ui.Button.Pause"));
		device.tapWhenReady(Device.button("ui.Button.MainMenu"));
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Store.readData("ABPGame") != null, 30000);
		// The board is described after the save, from the board object left behind, which still
		// holds its state.
		String saved = Play.describe(board);

		device.tapWhenReady(Device.button("ui.Button.MainPlay"));
		device.ready(Device.button("ui.Button.NewGame"));
		device.tapWhenReady(Device.button("ui.Button.ResumeGame"));
		String[] resumed = new String[1];
		// Each poll describes the board found again, so the comparison uses the board as last seen
		// in the game scene.
		device.waitFor(() -> Director.getCurrentScene() instanceof GameScene && (resumed[0] = Play.describe(Device.child(GameBoard.class))) != null, 30000);
		assertEquals(saved, resumed[0]);
	}
}
