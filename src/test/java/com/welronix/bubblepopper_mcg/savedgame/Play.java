package com.welronix.bubblepopper_mcg.savedgame;

import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.game.tutorial.PopupMessage;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.ui.Director;
import com.welronix.ui.Node;

import org.robolectric.util.ReflectionHelpers;

import java.util.TreeSet;

/** What the saved-game tests do on screen: start a game, answer a dialog, describe a board. */
final class Play {
	/** Answers the dialog on screen with its button of that style, and waits until the dialog has gone. */
	static void answer(Device device, String style) {
		device.tapWhenReady(Device.button(style));
		// overlayScene is null once no dialog remains. It is read by reflection because it is
		// private.
		device.waitFor(() -> ReflectionHelpers.getStaticField(Director.class, "overlayScene") == null, 10000);
	}

	/** From the title screen: Play, the mode, Easy; returns the board once it is being played (tutorials tapped away). */
	static GameBoard newGame(Device device, String mode) {
		// Allows 60 s for the splash to give way to the title screen.
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene, 60000);
		device.tapWhenReady(Device.button("ui.Button.MainPlay"));
		device.tapWhenReady(Device.button(mode));
		device.tapWhenReady(Device.button("ui.Button.SetupEasy"));
		return playing(device);
	}

	/** The board of the game scene once it is being played, tutorials tapped away. */
	static GameBoard playing(Device device) {
		GameBoard[] board = new GameBoard[1];
		boolean[] tutorial = new boolean[1];
		// After each pass that finds a tutorial popup, a tap at 700, 20 dismisses it. The whole
		// loop gives up after 60 s.
		for (long end = System.currentTimeMillis() + 60000; ; device.tap(700, 20)) {
			// Waits for a board that is either running or showing a tutorial. The tutorial flag is
			// set in the same pass.
			device.waitFor(() -> (board[0] = Device.child(GameBoard.class)) != null
					&& ((tutorial[0] = Device.child(PopupMessage.class) != null) || !board[0].isPaused()), 60000);
			if (!tutorial[0]) {
				return board[0];
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the tutorials stay:\n" + device.screen());
			}
		}
	}

	/** Level, score, time and every bubble (column, row, colour, kind) of a board. */
	static String describe(GameBoard board) {
		// Sorted, so the order of nodes on the board does not affect the comparison.
		TreeSet<String> bubbles = new TreeSet<String>();
		// Bubbles are looked for only as grandchildren of the board.
		for (Object group : board.getChildrenNodes()) {
			for (Object o : ((Node) group).getChildrenNodes()) {
				if (o instanceof Bubble) {
					Bubble b = (Bubble) o;
					bubbles.add(b.getColumn() + "," + b.getRow() + ":" + b.getBubbleColor() + "/" + b.getTypeForSaving());
				}
			}
		}
		// Example output: "level 3 score 1234 time 0.0 [0,0:3/0, 1,0:3/1]".
		return "level " + board.getHumanReadableLevel() + " score " + board.getScore() + " time " + board.getTimePercentDone() + " " + bubbles;
	}
}
