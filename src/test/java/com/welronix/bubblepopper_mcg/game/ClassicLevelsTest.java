package com.welronix.bubblepopper_mcg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * Classic on a known 13x9 board: the right columns one colour, the rest a checkerboard of two others, so one tap
 * pops those columns and leaves no moves. The level ends on whether that reached its percentage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class ClassicLevelsTest {
	private GameBoard board;

	@Test
	public void levelEndsPastItsPercentageWithATallyAndShortOfItWithGameOver() throws InterruptedException {
		Device device = Device.start(ABPApp.class);
		board = GameStart.play(device, SetupGameMenu.CLASSIC_TAG, SetupGameMenu.EASY_TAG);
		assertEquals(45, board.getBubblesLeft()); // 39 % of 117

		// level 1: 54 popped, 9 past the 45 needed: 30 x level a bubble
		long score = popColumns(device, 6, 1) + 9 * 30;
		device.waitFor(() -> board.getHumanReadableLevel() == 2 && !board.isPaused(), 60000);
		assertEquals(score, board.getScore());
		assertEquals(53, board.getBubblesLeft());
		assertEquals("2", GameStart.hud(0));
		// After the level ends the board is refilled: no cell is empty.
		for (Bubble[] column : board.bubblesGrid) {
			for (Bubble b : column) {
				assertTrue(b != null);
			}
		}

		// level 2: the whole board, 64 past the 53 needed, and the clear bonus
		score = popColumns(device, 13, 2) + 64 * 30 * 2 + 20000;
		device.waitFor(() -> board.getHumanReadableLevel() == 3 && !board.isPaused(), 60000);
		assertEquals(score, board.getScore());

		// level 3: 36 popped, short of the 60 needed: out of moves, game over
		score = popColumns(device, 4, 3);
		assertEquals(score, board.getScore());
		String prompt = Strings.getString("FINAL_SCORE_STR") + score + ".\n" + Strings.getString("POST_TO_LEADERBOARDS_STR");
		GameStart.waitForLabel(device, prompt);
		assertTrue(board.isGameOver());
		assertFalse(board.isLevelOver());
	}

	// paints the known board with the given number of one-coloured right columns, taps them; returns the score expected after the pop
	private long popColumns(Device device, int columns, int level) {
		Bubble[][] grid = board.bubblesGrid;
		device.waitFor(() -> {
			for (int x = 0; x < grid.length; x++) {
				for (int y = 0; y < grid[0].length; y++) {
					// The right columns take colour 0; the rest alternate 1 and 2 by x + y, so no
					// two neighbours match and no move is left.
					grid[x][y].setBubbleColor(x >= grid.length - columns ? 0 : 1 + (x + y) % 2, false, 0, 0);
				}
			}
			return true;
		}, 5000);
		// Taken before the tap, since the pop changes the combo. Level 1, 6 columns, combo 1: 1 x
		// 0.5 x 54 x 3 x 1 = 81.
		long expected = board.getScore() + (int) (level * 0.5f * columns * grid[0].length * 3 * board.getCombo());
		// The rightmost column, row 0, always lies in the one-coloured block.
		GameStart.tapBubble(device, board, grid[grid.length - 1][0]);
		device.waitFor(() -> board.isLevelOver() || board.isGameOver(), 10000);
		return expected;
	}
}
