/*
 * Plays an easy timed game with the quick cheat flags on. The timer counts down, and a board-wide
 * pop meets the level's target. The board then refills with no gaps, the time left becomes a
 * bonus, and the shortened next level ends the game when its timer runs out, showing the
 * final-score prompt.
 */
package com.welronix.bubblepopper_mcg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.Strings;
import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class TimedLevelsTest {
	@Test
	public void timerRunsBoardRefillsTargetGivesTimeBonusAndTimeUpEndsTheGame() throws InterruptedException {
		Device device = Device.start(ABPApp.class);
		// The flag is set before play; the next assertion checks that the first target is 15.
		ABPApp.cheatTimeQuick = true; // 15 bubbles to pop
		GameBoard board = GameStart.play(device, SetupGameMenu.TIMED_TAG, SetupGameMenu.EASY_TAG);
		assertEquals(15, board.getBubblesLeft());
		// The clock falling under 119 shows it is counting down.
		device.waitFor(() -> board.timerValue < 119, 30000);

		// one colour everywhere: a tap pops the whole board, which refills at once
		Bubble[][] grid = board.bubblesGrid;
		device.waitFor(() -> {
			for (Bubble[] column : grid) {
				for (Bubble b : column) {
					b.setBubbleColor(0, false, 0, 0);
				}
			}
			return true;
		}, 5000);
		// The expected pop score is 0.5 × 117 bubbles × 3 × combo. At combo 1 that is (int) 175.5
		// = 175.
		long score = board.getScore() + (int) (0.5f * 117 * 3 * board.getCombo());
		// The flag is set before the tap that ends level 1, so it applies to the level after it.
		ABPApp.cheatLoseQuick = true; // the next level lasts 5 s
		GameStart.tapBubble(device, board, grid[0][0]);
		device.waitFor(() -> board.isLevelOver(), 10000);
		for (Bubble[] column : grid) {
			for (Bubble b : column) {
				// Right after the level ends, every cell must hold a bubble whose popping index is
				// −1.
				assertTrue(b != null && b.getPoppingIndex() == -1);
			}
		}
		// The bonus is three points per second left, truncated: for example, 110.4 s gives 331.
		long bonus = (int) (board.timerValue * 3);
		assertTrue(bonus > 0);
		device.waitFor(() -> board.getHumanReadableLevel() == 2 && !board.isPaused(), 60000);
		assertEquals(score + bonus, board.getScore());
		// The second target is 30, twice the first one's 15.
		assertEquals(30, board.getBubblesLeft());

		// The prompt is built from the board's score at this moment, so the score must not change
		// again before the game ends.
		String prompt = Strings.getString("FINAL_SCORE_STR") + board.getScore() + ".\n" + Strings.getString("POST_TO_LEADERBOARDS_STR");
		GameStart.waitForLabel(device, prompt);
		assertTrue(board.isGameOver());
		assertTrue(board.timerValue <= 0);
	}
}
