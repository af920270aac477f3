/*
 * Spawns sixteen mini-games in a row on one board and checks the order of their types. Each of the
 * groups starting at 0, 4, 8 and 12 must hold four different types, and no type may follow itself.
 * Each game is removed as soon as it is spawned. The board's lastMiniGame must equal the type just
 * spawned.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.bubblepopper_mcg.scene.GameScene;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.ui.Director;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class MiniGameOrderTest {
	@Test
	public void neverTheSameTwiceInARowAndAllFourBeforeARepeat() {
		Device device = Device.start(ABPApp.class);
		GameBoard board = ToMiniGame.board(device);
		int[] order = new int[16];
		device.waitFor(() -> {
			GameScene scene = (GameScene) Director.getCurrentScene();
			// All sixteen spawns run inside a single waitFor callback.
			for (int i = 0; i < order.length; i++) {
				scene.spawnMiniGame();
				MiniGame game = Device.child(MiniGame.class);
				order[i] = game.getTypeForSaving();
				assertEquals(board.lastMiniGame, order[i]);
				scene.removeChild(game);
			}
			return true;
		}, 10000);
		for (int i = 0; i < order.length; i += 4) {
			HashSet<Integer> four = new HashSet<Integer>();
			for (int j = i; j < i + 4; j++) {
				four.add(order[j]);
				// At the start of each group the comparison reaches back into the previous group,
				// so repeats across group borders also fail. At j = 0 it compares with −1.
				assertNotEquals("twice in a row at " + j, j == 0 ? -1 : order[j - 1], order[j]);
			}
			assertEquals("four different ones from " + i, 4, four.size());
		}
	}
}
