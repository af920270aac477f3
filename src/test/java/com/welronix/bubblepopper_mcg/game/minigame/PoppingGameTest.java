/*
 * Reaches the popping mini-game, which hides and pauses the board. It taps the newest falling
 * bubble three times, checking each time that the points rise and the score label matches. Then
 * ToMiniGame.endByClock lets the clock end the game, given the board score taken at the start.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class PoppingGameTest {
	@Test
	public void tappedFallingBubblesScoreUntilTheClockEndsIt() {
		Device device = Device.start(ABPApp.class);
		PoppingGame game = (PoppingGame) ToMiniGame.reach(device, 0);
		GameBoard board = Device.child(GameBoard.class);
		long score = board.getScore();
		// While the mini-game runs, the board must be hidden and paused.
		assertTrue(!board.isVisible() && board.isPaused());
		int[] at = new int[2];
		PoppingBubble[] bubble = new PoppingBubble[1];
		for (int i = 0; i < 3; i++) {
			device.waitFor(() -> {
				// The target is the last child of the bubble group. It is tapped at its x and its
				// y less half its unscaled height, the same offset as GameStart.tapBubble. The
				// wait repeats until that point is below the top edge and the bubble accepts taps.
				bubble[0] = (PoppingBubble) game.bubblesGroup.getChildrenNodes().lastElement();
				at[0] = bubble[0].getX();
				at[1] = bubble[0].getY() - bubble[0].getUnscaledHeight() / 2;
				return bubble[0].isInteractionEnabled() && at[1] > 0;
			}, 10000);
			int points = game.getPoints();
			device.tap(at[0], at[1]);
			// A popped bubble stops accepting taps, and the points rise.
			device.waitFor(() -> game.getPoints() > points && !bubble[0].isInteractionEnabled(), 5000);
			assertEquals(Integer.toString(game.getPoints()), game.scoreLabel.getText());
		}
		ToMiniGame.endByClock(device, game, board, score);
	}
}
