/*
 * Leaves a Classic game with Back, which saves it, then taps New Game and checks the overwrite
 * prompt. Cancelling keeps the same board object, the stored save and a Classic count of zero.
 * Confirming leads to the setup menu and a different board, and the count becomes one.
 */
package com.welronix.bubblepopper_mcg.savedgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.game.statistics.Statistics;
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
public class NewGameOverSavedGameTest {
	@Test
	public void newGameAsksFirstThenClosesTheSavedGameAndStartsAnother() {
		Device device = Device.start(ABPApp.class);
		GameBoard saved = Play.newGame(device, "ui.Button.SetupClassic");
		device.back();
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Store.readData("ABPGame") != null, 30000);

		device.tapWhenReady(Device.button("ui.Button.MainPlay"));
		device.tapWhenReady(Device.button("ui.Button.NewGame"));
		// Waits for the prompt's Cancel button so that the dump below includes the confirmation
		// text.
		device.ready(Device.button("PromptView.cancelButton"));
		assertTrue(device.screen().contains(Strings.getString("CONFIRM_OVERWRITE_GAME_STR")));
		Play.answer(device, "PromptView.cancelButton");
		// Tapped again to bring the prompt back; the checks that follow run while it is open,
		// before it is confirmed.
		device.tapWhenReady(Device.button("ui.Button.NewGame"));
		assertSame(saved, ABPApp.getGameBoard());
		assertNotNull(Store.readData("ABPGame"));
		assertEquals(0, Statistics.getClassicPlayed());

		Play.answer(device, "PromptView.okButton");
		device.tapWhenReady(Device.button("ui.Button.SetupClassic"));
		device.tapWhenReady(Device.button("ui.Button.SetupEasy"));
		GameBoard started = Play.playing(device);
		assertNotSame(saved, started);
		// The count rises only here, after the saved game has been replaced and the new one
		// started.
		assertEquals(1, Statistics.getClassicPlayed());
	}
}
