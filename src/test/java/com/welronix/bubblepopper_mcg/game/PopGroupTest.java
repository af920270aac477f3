/*
 * Checks tap scoring in an easy classic game. Two taps on bubbles that have a same-coloured
 * neighbour each pop a group, add points scaled by the current combo, raise the combo by one and
 * update the HUD. A tap on a lone bubble then pops nothing, adds nothing and sets the combo back
 * to 1. group picks the bubble to tap, same tests one neighbour, and bubbles counts the non-null
 * grid cells.
 */
package com.welronix.bubblepopper_mcg.game;

import static org.junit.Assert.assertEquals;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class PopGroupTest {
	private GameBoard board;

	@Test
	public void tapOnAGroupPopsItAndCombosClimbUntilATapOnALoneBubble() throws InterruptedException {
		Device device = Device.start(ABPApp.class);
		board = GameStart.play(device, SetupGameMenu.CLASSIC_TAG, SetupGameMenu.EASY_TAG);

		for (int combo = 1; combo <= 2; combo++) {
			long score = board.getScore();
			int left = bubbles();
			GameStart.tapBubble(device, board, group(true));
			device.waitFor(() -> bubbles() < left, 10000);
			int popped = left - bubbles();
			// The gain is level 1 × 0.5 × popped × 3 × combo, truncated to an int. For example, 4
			// popped at combo 2 gives 12 points.
			assertEquals(score + (int) (1 * 0.5f * popped * 3 * combo), board.getScore());
			assertEquals(combo + 1, board.getCombo());
			// The easy board holds 117 bubbles and 45 must go, so bubblesLeft falls by one per
			// popped bubble: 5 popped leaves 45 − 5 = 40.
			assertEquals(45 - (117 - bubbles()), board.getBubblesLeft());
			// HUD labels 1 and 2 are waited on until they show the same score and bubbles-left
			// values as the board.
			device.waitFor(() -> GameStart.hud(1).equals(Long.toString(board.getScore())) && GameStart.hud(2).equals(Integer.toString(board.getBubblesLeft())), 10000);
		}
		long score = board.getScore();
		int left = bubbles();
		GameStart.tapBubble(device, board, group(false));
		device.waitFor(() -> board.getCombo() == 1, 10000);
		assertEquals(score, board.getScore());
		assertEquals(left, bubbles());
		// The level label still reads 1, because no level has ended.
		assertEquals("1", GameStart.hud(0));
	}

	// a bubble with (or without) a same-coloured neighbour
	private Bubble group(boolean withNeighbour) {
		Bubble[][] grid = board.bubblesGrid;
		for (int x = 0; x < grid.length; x++) {
			for (int y = 0; y < grid[0].length; y++) {
				// Returns the first bubble, scanning column by column, whose four-neighbour test
				// matches withNeighbour. Cells emptied by earlier pops are null and are skipped.
				if (grid[x][y] != null && withNeighbour == (same(grid, x, y, x + 1, y) || same(grid, x, y, x, y + 1)
						|| same(grid, x, y, x - 1, y) || same(grid, x, y, x, y - 1))) {
					return grid[x][y];
				}
			}
		}
		// Fails the test when no bubble fits, for example when no lone bubble is left.
		throw new AssertionError("no such bubble");
	}

	private static boolean same(Bubble[][] grid, int x, int y, int x2, int y2) {
		// A neighbour outside the grid or an empty cell never counts as the same colour.
		return x2 >= 0 && y2 >= 0 && x2 < grid.length && y2 < grid[0].length && grid[x2][y2] != null
				&& grid[x2][y2].getBubbleColor() == grid[x][y].getBubbleColor();
	}

	private int bubbles() {
		int n = 0;
		for (Bubble[] column : board.bubblesGrid) {
			for (Bubble b : column) {
				n += b == null ? 0 : 1;
			}
		}
		return n;
	}
}
