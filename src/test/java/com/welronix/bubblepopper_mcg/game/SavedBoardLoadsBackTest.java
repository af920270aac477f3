/*
 * Builds an action board by hand with six special bubbles across its first row and a running
 * mini-game. It saves the game, loads it back into a new board, saves again, and checks that the
 * two saved byte arrays match. Each change to game objects is wrapped in device.waitFor, the same
 * pattern the other tests use. child returns the first direct child of the current scene that has
 * the given type, or null.
 */
package com.welronix.bubblepopper_mcg.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.minigame.MiniGame;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class SavedBoardLoadsBackTest {
	@Test
	public void aBoardWithSpecialsAndAMiniGameInProgressSavedAndLoadedBackIsTheSameBoard() {
		Device device = Device.start(ABPApp.class);
		device.waitFor(() -> Director.getCurrentScene() instanceof MainScene && Director.getSceneStack().size() == 1, 60000);
		GameBoard[] board = new GameBoard[1];
		device.waitFor(() -> {
			// Goes straight to an action game through ABPApp, skipping the menu taps that
			// GameStart makes.
			ABPApp.gotoGameScene(GameBoard.ACTION_TYPE, (byte) 0);
			return true;
		}, 5000);
		// The assignment inside the condition captures the board once it exists. The one-element
		// array lets the lambda store it.
		device.waitFor(() -> Director.getCurrentScene() instanceof GameScene && (board[0] = child(GameBoard.class)) != null, 30000);
		device.waitFor(() -> {
			for (int x = 0; x < 6; x++) {
				// Each old bubble is detached from its parent before its grid cell is overwritten
				// with the special bubble.
				board[0].bubblesGrid[x][0].removeFromParent();
				board[0].bubblesGrid[x][0] = Bubble.spawnSpecialBubble(0, x, false, board[0].bubblesAtlasGroup);
			}
			((GameScene) Director.getCurrentScene()).spawnMiniGame();
			return true;
		}, 5000);
		// The end time is fixed before the wait, so the mini-game has run at least three seconds
		// before it is saved.
		long end = System.currentTimeMillis() + 3000; // the mini-game plays a while
		device.waitFor(() -> System.currentTimeMillis() > end && child(MiniGame.class) != null, 30000);

		byte[][] saved = new byte[2][];
		device.waitFor(() -> {
			((GameScene) Director.getCurrentScene()).ensureGameSaved();
			saved[0] = Store.readData("ABPGame");
			ReflectionHelpers.callStaticMethod(ABPApp.class, "loadGame");
			ABPApp.saveGame();
			saved[1] = Store.readData("ABPGame");
			return true;
		}, 5000);
		// Loading created a new board object, yet it carries a mini-game and saves to identical
		// bytes.
		assertNotSame(board[0], ABPApp.getGameBoard());
		assertTrue(ABPApp.getGameBoard().miniGame != null);
		assertArrayEquals(saved[0], saved[1]);
	}

	private static <T> T child(Class<T> type) {
		for (Object o : Director.getCurrentScene().getChildrenNodes()) {
			if (type.isInstance(o)) {
				return type.cast(o);
			}
		}
		return null;
	}
}
