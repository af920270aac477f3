/*
 * Reaches the popping mini-game and pauses it three ways: the Pause button, Back to resume, and
 * the Menu key. It checks that the clock stops while paused and runs after a resume. Main Menu
 * then leaves the game, the save is loaded back by reflection, and Play and Resume bring back a
 * new mini-game object with the same points and nearly the same time left.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.view.KeyEvent;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;
import com.welronix.ui.control.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class MiniGamePauseTest {
	@Test
	public void pauseButtonBackAndMenuKeyPauseAndResumeItMainMenuLeavesAndResumeBringsItBack() {
		Device device = Device.start(ABPApp.class);
		PoppingGame game = (PoppingGame) ToMiniGame.reach(device, 0);
		device.tapWhenReady(Device.button("ui.Button.PauseMinigame"));
		device.waitFor(() -> game.isPaused(), 5000);
		float clock = game.timerValue;
		// The pause menu's Play and Main Menu buttons must both be ready.
		device.ready(Device.button("ui.Button.Play"));
		device.ready(Device.button("ui.Button.MainMenu"));
		// The clock is compared only after both buttons are ready, so some time has passed while
		// paused.
		assertEquals("the clock stops", clock, game.timerValue, 0);
		// Back resumes from the pause menu, after which the clock must fall below the paused
		// value.
		device.back();
		device.waitFor(() -> !game.isPaused() && game.timerValue < clock, 5000);
		device.ready(Device.button("ui.Button.PauseMinigame")); // its pause button is back
		ABPApp.getABPApp().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ABPApp.getABPApp().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		device.waitFor(() -> game.isPaused(), 5000);
		int points = game.getPoints();
		float left = game.timerValue;

		device.tapWhenReady(Device.button("ui.Button.MainMenu"));
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getCurrentScene().getY() == 0, 30000);
		// the game, with its mini-game, was saved; read it back as a new start of the app would
		device.waitFor(() -> {
			// loadGame is private, so it is called by reflection. The wait repeats the call until
			// ABPApp holds a board.
			ReflectionHelpers.callStaticMethod(ABPApp.class, "loadGame");
			return ABPApp.getGameBoard() != null;
		}, 5000);
		device.tapWhenReady(v -> v instanceof Button && ((Button) v).tag == MainScene.PLAY_TAG);
		// Resume on the main menu continues the loaded game, and the wait needs its scene to
		// contain a mini-game.
		device.tapWhenReady(v -> v instanceof Button && ((Button) v).tag == MainScene.RESUME_TAG);
		device.waitFor(() -> Director.getCurrentScene() instanceof GameScene && Device.child(MiniGame.class) != null, 30000);
		PoppingGame resumed = (PoppingGame) Device.child(MiniGame.class);
		assertNotSame(game, resumed);
		// The points must match exactly, while the timer only has to match within 0.5.
		assertEquals(points, resumed.getPoints());
		assertEquals(left, resumed.timerValue, 0.5f);
		// The resumed mini-game must be unpaused and its clock must drop more than a second below
		// the saved value.
		device.waitFor(() -> resumed.timerValue < left - 1 && !resumed.isPaused(), 10000);
	}
}
