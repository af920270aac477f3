package com.welronix.bubblepopper_mcg.ads;

import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.bubblepopper_mcg.menuview.SetupGameMenuContainer;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;

import java.util.function.Predicate;

/** What the ad tests do on screen: tap a button once it has come to rest, start an Easy game from the title screen. */
final class Player {
	static Predicate<View> button(int tag) {
		return v -> v instanceof Button && ((Button) v).tag == tag && v.isInteractionEnabled();
	}

	/** Taps the first view that which accepts once the scene takes taps and the view stays in place. */
	static void tap(Device device, Predicate<View> which) {
		String last = "";
		for (long end = System.currentTimeMillis() + 30000; ; ) {
			device.waitFor(() -> Director.getCurrentScene().isInteractionEnabled() && Director.getCurrentScene().getY() == 0, 30000);
			try {
				Thread.sleep(200);
				String now = device.find(which).toString();
				if (now.equals(last)) {
					device.tap(which);
					return;
				}
				last = now;
			} catch (AssertionError | InterruptedException e) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/** From the title screen: Play, the mode (a SetupGameMenu tag) and Easy; returns once the game scene is on. */
	static void newGame(Device device, int mode) {
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene, 60000);
		tap(device, button(MainScene.PLAY_TAG));
		tap(device, button(mode).and(Player::inSetup));
		tap(device, button(SetupGameMenu.EASY_TAG).and(Player::inSetup));
		device.waitFor(() -> Director.getCurrentScene() instanceof GameScene, 60000);
	}

	private static boolean inSetup(Node n) {
		return n != null && (n instanceof SetupGameMenuContainer || inSetup(n.getParentNode()));
	}
}
