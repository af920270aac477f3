package com.welronix.bubblepopper_mcg.ads;

import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.bubblepopper_mcg.menuview.SetupGameMenuContainer;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.bubblepopper_mcg.scene.MainScene;
import com.welronix.host.Device;
import com.welronix.marketing.AdView;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;

import java.util.function.Predicate;

/** What the ad tests do on screen: tap a button by its tag, start an Easy game from the title screen, see the in-house ad. */
final class Player {
	/**
	 * Matches any button with that tag anywhere on screen; tags can repeat across menus.
	 */
	static Predicate<View> button(int tag) {
		return v -> v instanceof Button && ((Button) v).tag == tag;
	}

	/** From the title screen: Play, the mode (a SetupGameMenu tag) and Easy; returns once the game scene is on. */
	static void newGame(Device device, int mode) {
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene, 60000);
		device.tapWhenReady(button(MainScene.PLAY_TAG));
		// Mode and difficulty tags may match other buttons, so only those inside the setup menu
		// count.
		device.tapWhenReady(button(mode).and(Player::inSetup));
		device.tapWhenReady(button(SetupGameMenu.EASY_TAG).and(Player::inSetup));
		device.waitFor(() -> Director.getCurrentScene() instanceof GameScene, 60000);
	}

	/** Whether an in-house ad has arrived in node or below it; call it on the Director thread (in waitFor). */
	static boolean hasAd(Node node) {
		for (Object child : node.getChildrenNodes()) {
			// An AdView answers for itself and is not searched below; other nodes are searched
			// depth first.
			if (child instanceof AdView ? ((AdView) child).hasAd() : child instanceof Node && hasAd((Node) child)) {
				return true;
			}
		}
		return false;
	}

	private static boolean inSetup(Node n) {
		// Walks up the parents; reaching the root (null) means not in the setup menu.
		return n != null && (n instanceof SetupGameMenuContainer || inSetup(n.getParentNode()));
	}
}
