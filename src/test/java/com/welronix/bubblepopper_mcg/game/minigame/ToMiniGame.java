package com.welronix.bubblepopper_mcg.game.minigame;

import static org.junit.Assert.assertEquals;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;

/** Plays Action mode from the title screen, with the cheats on, until the mini-game of the given type (0-3) starts. */
final class ToMiniGame {
	/**
	 * Marks the other three as shown, then pops adjacent pairs until the mini-game of that type is
	 * on and not paused.
	 */
	static MiniGame reach(Device device, int type) {
		GameBoard board = board(device);
		device.waitFor(() -> {
			// the other three were shown already, so this one comes next
			board.shownMiniGame0 = type != 0;
			board.shownMiniGame1 = type != 1;
			board.shownMiniGame2 = type != 2;
			board.shownMiniGame3 = type != 3;
			return true;
		}, 5000);
		int[] at = new int[2];
		MiniGame[] game = new MiniGame[1];
		while (true) {
			device.waitFor(() -> {
				at[0] = 700;
				at[1] = 20; // away from the board: dismisses a tutorial
				game[0] = Device.child(MiniGame.class);
				if (game[0] != null) {
					// A game still paused, for example behind its tutorial, is not returned; the
					// tap stays at (700, 20).
					return !game[0].isPaused();
				}
				// The board's first child holds the bubbles; other children are skipped by the
				// Bubble checks.
				View group = (View) board.getChildrenNodes().elementAt(0);
				for (Object a : group.getChildrenNodes()) {
					for (Object b : group.getChildrenNodes()) {
						Bubble x = a instanceof Bubble ? (Bubble) a : null, y = b instanceof Bubble ? (Bubble) b : null; // a pop's sprites too
						// A pair with one colour whose row and column differ by exactly 1 in
						// total; the last pair found is the one tapped.
						if (x != null && y != null && !board.isPaused() && x.getBubbleColor() == y.getBubbleColor()
								&& Math.abs(x.getRow() - y.getRow()) + Math.abs(x.getColumn() - y.getColumn()) == 1) {
							// Board offset plus bubble position gives screen coordinates; half the
							// unscaled height up hits the bubble's upper part.
							at[0] = board.getX() + x.getX();
							at[1] = board.getY() + x.getY() - x.getUnscaledHeight() / 2;
						}
					}
				}
				return true;
			}, 30000);
			if (game[0] != null) {
				return game[0];
			}
			device.tap(at[0], at[1]);
			// 300 ms pass between taps.
			for (long t = System.currentTimeMillis() + 300; System.currentTimeMillis() < t; ) {
				device.screen();
			}
		}
	}

	/** Runs the game's clock down; the game ends, its points go to the board's score (score before it) and the board plays on. */
	static void endByClock(Device device, MiniGame game, GameBoard board, long score) {
		device.waitFor(() -> {
			// The clock is clamped to at most 1 on every poll, so it runs out within about a
			// second; a lower value is never raised.
			game.timerValue = Math.min(game.timerValue, 1);
			return Device.child(MiniGame.class) == null;
		}, 30000);
		assertEquals(score + game.getPoints(), board.getScore());
		device.waitFor(() -> board.isVisible() && !board.isPaused(), 30000);
	}

	/** From the title screen: Play, Action, Easy; returns the new game's board. */
	static GameBoard board(Device device) {
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getCurrentScene().getY() == 0, 60000);
		// The cheats are on before the game starts, so mini-games come quickly.
		ABPApp.cheatMiniGames = ABPApp.cheatTimeQuick = true;
		device.tap(v -> v instanceof Button && ((Button) v).tag == MainScene.PLAY_TAG);
		device.tapWhenReady(v -> v instanceof Button && ((Button) v).tag == SetupGameMenu.SAM_TAG);
		device.tapWhenReady(v -> v instanceof Button && ((Button) v).tag == SetupGameMenu.EASY_TAG);
		device.waitFor(() -> Director.getCurrentScene() instanceof GameScene && Device.child(GameBoard.class) != null, 60000);
		return Device.child(GameBoard.class);
	}
}
