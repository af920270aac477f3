/*
 * Reaches the catching mini-game and drags its catcher under falling bubbles until one is caught.
 * It checks that the combo climbs and the score label matches the points, then waits for a missed
 * bubble to set the combo back to 1. Finally ToMiniGame.endByClock lets the clock end the game,
 * given the board score taken at the start.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import static org.junit.Assert.assertEquals;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.GameBoard;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class CatchingGameTest {
	@Test
	public void theDraggedCatcherCatchesBubblesAMissResetsTheComboAndTheClockEndsIt() {
		Device device = Device.start(ABPApp.class);
		CatchingGame game = (CatchingGame) ToMiniGame.reach(device, 1);
		GameBoard board = Device.child(GameBoard.class);
		long score = board.getScore();
		// If several children are CatchingTool, the last one wins. The drag below needs at least
		// one.
		CatchingTool catcher = null;
		for (Object o : game.getChildrenNodes()) {
			catcher = o instanceof CatchingTool ? (CatchingTool) o : catcher;
		}
		// Every drag runs horizontally at this height, 10 px below the catcher's y.
		int y = catcher.getY() + 10;
		int[] x = new int[2];
		// The 30 s end only cuts short the wait after each drag. The loop itself repeats until a
		// point is scored.
		for (long end = System.currentTimeMillis() + 30000; game.getPoints() == 0; ) {
			device.waitFor(() -> {
				x[0] = -1; // the lowest bubble still well above the catcher
				for (Object o : game.bubblesGroup.getChildrenNodes()) {
					CatchingBubble b = (CatchingBubble) o;
					// Only bubbles more than 100 px above the drag line qualify. Among those, the
					// largest y marks the target.
					if (b.getY() < y - 100 && b.getY() > x[0]) {
						x[0] = b.getY();
						x[1] = b.getX();
					}
				}
				return x[0] >= 0;
			}, 10000);
			device.drag(catcher.getX(), y, x[1], y);
			device.waitFor(() -> game.getPoints() > 0 || System.currentTimeMillis() > end, 5000);
		}
		// A catch is expected to raise the combo above 1.
		device.waitFor(() -> game.getComboLevel() > 1, 5000);
		assertEquals(Integer.toString(game.getPoints()), game.scoreLabel.getText());
		device.waitFor(() -> game.getComboLevel() == 1, 30000); // a bubble that got past
		ToMiniGame.endByClock(device, game, board, score);
	}
}
