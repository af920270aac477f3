package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.tutorial.PopupMessage;
import com.welronix.bubblepopper_mcg.menuview.SetupGameMenuContainer;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;

import java.util.Vector;

/** Starts a game from the title screen by taps, as a player does, and taps bubbles. */
class GameStart {
	/** Play (New Game and OK when a game is saved), a mode and a difficulty (SetupGameMenu tags); returns the board once its bubbles are in and the first tip (if any) is up. */
	static GameBoard start(Device device, int mode, int difficulty) throws InterruptedException {
		// The title scene is in place at y 0; during its slide the taps would miss.
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getCurrentScene().getY() == 0, 60000);
		device.tap(v -> v instanceof Button && ((Button) v).tag == MainScene.PLAY_TAG);
		// A saved game makes Play offer New Game, and then a prompt to overwrite it.
		if (ABPApp.getGameBoard() != null) {
			// a saved game: New Game, then OK to overwrite it
			device.tapWhenReady(Device.button("ui.Button.NewGame"));
			// OK is tapped until its button is gone from the screen dump; the 500 ms pause lets
			// the prompt leave.
			do {
				device.tapWhenReady(Device.button("PromptView.okButton"));
				Thread.sleep(500);
			} while (device.screen().contains("PromptView.okButton"));
		}
		device.tapWhenReady(v -> v instanceof Button && ((Button) v).tag == mode && inSetup(v));
		device.tapWhenReady(v -> v instanceof Button && ((Button) v).tag == difficulty && inSetup(v));
		// Ready when the game scene shows a tip, or when its board runs unpaused and takes input.
		device.waitFor(() -> Director.getCurrentScene() instanceof GameScene && (Device.child(PopupMessage.class) != null
				|| Director.getCurrentScene().isInteractionEnabled() && !Device.child(GameBoard.class).isPaused()), 60000);
		return Device.child(GameBoard.class);
	}

	/** As start, then a tap dismisses each tip; returns once the game runs. */
	static GameBoard play(Device device, int mode, int difficulty) throws InterruptedException {
		GameBoard board = start(device, mode, difficulty);
		// At most two tips come up; each pass waits for a tip or a running board.
		for (int tips = 0; tips < 2; tips++) {
			device.waitFor(() -> Device.child(PopupMessage.class) != null || !board.isPaused(), 30000);
			Object tip = Device.child(PopupMessage.class);
			if (tip != null) {
				device.tap(Device.WIDTH - 50, 20);
				// Popups are compared by identity, so a second tip that replaces the first ends
				// this wait.
				device.waitFor(() -> Device.child(PopupMessage.class) != tip, 30000);
			}
		}
		device.waitFor(() -> !board.isPaused(), 30000);
		return board;
	}

	static void tapBubble(Device device, GameBoard board, Bubble b) {
		// A bubble's y is its bottom edge, so half a height up hits its centre; the board's
		// position turns this into screen coordinates.
		device.tap(board.getX() + b.getX(), board.getY() + b.getY() - b.getUnscaledHeight() / 2);
	}

	/** The HUD's i-th label: 0 level, 1 score, 2 bubbles left. */
	static String hud(int i) {
		// Labels keep the HUD's child order, which gives the index.
		Vector<Label> labels = new Vector<Label>();
		for (Object o : Device.child(HUD.class).getChildrenNodes()) {
			if (o instanceof Label) {
				labels.add((Label) o);
			}
		}
		return labels.elementAt(i).getText();
	}

	/** Waits until a label with that text is on screen (scene or dialog). */
	static void waitForLabel(Device device, String text) throws InterruptedException {
		// Polls the screen dump every 200 ms for up to 60 s; find then looks the label up either
		// way.
		for (long end = System.currentTimeMillis() + 60000; !device.screen().contains("Label \"" + text + "\"") && System.currentTimeMillis() < end; Thread.sleep(200)) {
		}
		device.find(v -> v instanceof Label && text.equals(((Label) v).getText()));
	}

	private static boolean inSetup(Node n) {
		return n != null && (n instanceof SetupGameMenuContainer || inSetup(n.getParentNode()));
	}
}
