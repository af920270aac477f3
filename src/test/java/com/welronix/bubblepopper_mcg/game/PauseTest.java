/*
 * Plays an easy timed game and checks both ways to pause it. The Pause button and a Menu key press
 * each pause the board with a full-screen overlay above it, and the countdown timer stands still
 * while paused. Play resumes the game and the timer then falls again. Main Menu returns to the
 * main scene, and ABPApp still holds the same board instance.
 */
package com.welronix.bubblepopper_mcg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;
import com.welronix.ui.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class PauseTest {
	private GameBoard board;

	@Test
	public void pauseButtonAndMenuKeyStopTheGameUnderTheOverlayPlayResumesMainMenuLeaves() throws InterruptedException {
		Device device = Device.start(ABPApp.class);
		board = GameStart.play(device, SetupGameMenu.TIMED_TAG, SetupGameMenu.EASY_TAG);

		device.tapWhenReady(Device.button("ui.Button.Pause"));
		device.waitFor(() -> board.isPaused() && overlay(), 5000);
		// The clock is sampled while paused so the resume wait can require it to drop below this
		// value, which shows it runs again.
		float clock = board.timerValue;
		device.tapWhenReady(Device.button("ui.Button.Play"));
		device.waitFor(() -> !board.isPaused() && !overlay() && board.timerValue < clock, 10000);

		// The Menu key is sent only once the Pause button is ready again, after the resume.
		device.ready(Device.button("ui.Button.Pause"));
		menuKey();
		device.waitFor(() -> board.isPaused() && overlay(), 5000);
		float stopped = board.timerValue;
		device.waitFor(() -> true, 3000);
		// A delta of 0 means any change in the paused timer fails the test.
		assertEquals(stopped, board.timerValue, 0);

		device.tapWhenReady(Device.button("ui.Button.MainMenu"));
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getCurrentScene().getY() == 0, 30000);
		assertTrue(ABPApp.getGameBoard() == board);
	}

	private static void menuKey() {
		// A full down and up pair is dispatched, as a real key press produces.
		ABPApp.getABPApp().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ABPApp.getABPApp().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	// a visible full-screen view above the board
	private boolean overlay() {
		// Scans the scene's children from the last one back and stops at the board, so only views
		// added after it count. The HUD is excluded by type because it is not a pause overlay. The
		// board must be one of the scene's children for the loop to stop.
		Object[] children = Director.getCurrentScene().getChildrenNodes().toArray();
		for (int i = children.length - 1; children[i] != board; i--) {
			if (children[i] instanceof View && !(children[i] instanceof HUD) && ((View) children[i]).isVisible()
					&& ((View) children[i]).getWidth() == Device.WIDTH && ((View) children[i]).getHeight() == Device.HEIGHT) {
				return true;
			}
		}
		return false;
	}
}
