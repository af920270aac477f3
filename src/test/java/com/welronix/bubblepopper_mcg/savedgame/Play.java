package com.welronix.bubblepopper_mcg.savedgame;

import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.game.tutorial.PopupMessage;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.util.Rect;

import org.robolectric.util.ReflectionHelpers;

import java.util.TreeSet;
import java.util.function.Predicate;

/** What the saved-game tests do on screen: tap a button once it has come to rest, start a game, describe a board. */
final class Play {
	static Predicate<View> button(String style) {
		return v -> v instanceof Button && style.equals(ReflectionHelpers.getField(v, "style")) && v.isInteractionEnabled();
	}

	/** Taps the first view that which accepts once the scene takes taps and the view stays in place. */
	static void tap(Device device, Predicate<View> which) {
		Rect r = steady(device, which);
		device.tap(r.getX() + r.getWidth() / 2, r.getY() + r.getHeight() / 2);
	}

	/** Where the first view that which accepts is, once the scene takes taps and the view has stayed in place a while. */
	static Rect steady(Device device, Predicate<View> which) {
		String last = "";
		int same = 0;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
			device.waitFor(() -> Director.getCurrentScene().isInteractionEnabled() && Director.getCurrentScene().getY() == 0, 30000);
			try {
				Rect now = device.find(which);
				same = now.toString().equals(last) ? same + 1 : 0;
				if (same == 3) {
					return now;
				}
				last = now.toString();
				Thread.sleep(150);
			} catch (AssertionError | InterruptedException e) {
				last = "";
			}
		}
		throw new AssertionError("not on screen, or moving:\n" + device.screen());
	}

	/** Answers the dialog on screen with its button of that style, and waits until the dialog has gone. */
	static void answer(Device device, String style) {
		tap(device, button(style));
		device.waitFor(() -> ReflectionHelpers.getStaticField(Director.class, "overlayScene") == null, 10000);
	}

	/** From the title screen: Play, the mode, Easy; returns the board once it is being played (tutorials tapped away). */
	static GameBoard newGame(Device device, String mode) {
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene, 60000);
		tap(device, button("ui.Button.MainPlay"));
		tap(device, button(mode));
		tap(device, button("ui.Button.SetupEasy"));
		return playing(device);
	}

	/** The board of the game scene once it is being played, tutorials tapped away. */
	static GameBoard playing(Device device) {
		GameBoard[] board = new GameBoard[1];
		boolean[] tutorial = new boolean[1];
		for (long end = System.currentTimeMillis() + 60000; ; device.tap(700, 20)) {
			device.waitFor(() -> (board[0] = child(GameBoard.class)) != null
					&& ((tutorial[0] = child(PopupMessage.class) != null) || !board[0].isPaused()), 60000);
			if (!tutorial[0]) {
				return board[0];
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the tutorials stay:\n" + device.screen());
			}
		}
	}

	static <T> T child(Class<T> type) {
		for (Object o : Director.getCurrentScene().getChildrenNodes()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}

	/** Level, score, time and every bubble (column, row, colour, kind) of a board. */
	static String describe(GameBoard board) {
		TreeSet<String> bubbles = new TreeSet<String>();
		for (Object group : board.getChildrenNodes()) {
			for (Object o : ((Node) group).getChildrenNodes()) {
				if (o instanceof Bubble) {
					Bubble b = (Bubble) o;
					bubbles.add(b.getColumn() + "," + b.getRow() + ":" + b.getBubbleColor() + "/" + b.getTypeForSaving());
				}
			}
		}
		return "level " + board.getHumanReadableLevel() + " score " + board.getScore() + " time " + board.getTimePercentDone() + " " + bubbles;
	}
}
