/*
 * Plays Action on Easy and checks special bubbles: a nine-bubble pop must leave a special behind,
 * then each special type is placed at the centre and tapped. tap waits for every bubble to rest in
 * its cell, repaints the columns in four colours and swaps in the requested specials by fixing
 * ABPApp.rand to the type's index. It then records each bubble's colour and cell, taps, and
 * returns the recorded bubbles no longer in the grid. cells turns a rule over offsets from a cell
 * into the expected set of those recorded bubbles.
 */
package com.welronix.bubblepopper_mcg.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.special.SpecialBubble;
import com.welronix.bubblepopper_mcg.menu.SetupGameMenu;
import com.welronix.host.Device;
import com.welronix.host.SoundStandIn;
import com.welronix.util.Random;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Action on a known 13x9 board whose columns are coloured 0, 1, 2, 3, 0, ...: a tap on column 0 pops its 9
 * bubbles, enough for a special; then each special, put at the centre cell (6, 4), is tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Device.QUALIFIERS, shadows = SoundStandIn.class)
public class ActionSpecialsTest {
	/**
	 * Type codes sit one above the index that spawnSpecialBubble draws, which is why tap subtracts
	 * 1.
	 */
	private static final int BOMB = 1, GUM = 2, HORIZONTAL = 3, VERTICAL = 4, NEEDLE = 5, SWITCH = 6;
	private Device device;
	private GameBoard board;
	/**
	 * Both maps describe the board as it stood just before the latest tap; cells and the
	 * colour-switch check read them.
	 */
	private Map<Bubble, Integer> colours = new HashMap<Bubble, Integer>();
	private Map<Bubble, int[]> places = new HashMap<Bubble, int[]>();

	@Test
	public void bigPopMakesASpecialAndEachSpecialPopsTheCellsOfItsRule() throws InterruptedException {
		device = Device.start(ABPApp.class);
		board = GameStart.play(device, SetupGameMenu.SAM_TAG, SetupGameMenu.EASY_TAG);
		Bubble[][] grid = board.bubblesGrid;

		Set<Bubble> popped = tap(0, 8);
		// Column 0 is painted in one colour, so a tap at its bottom pops all 9 of its bubbles.
		assertEquals(9, popped.size());
		assertTrue(grid[0][8] instanceof SpecialBubble);
		assertEquals(1, colours.get(grid[0][7]).intValue()); // tumbled in from column 1
		// Bubbles left falls by exactly the 9 popped, from 150.
		assertEquals(150 - 9, board.getBubblesLeft());

		// Each tap call repaints the board and clears earlier specials first, so one check does
		// not carry into the next.
		popped = tap(6, 4, BOMB, 6, 4);
		// A bomb takes the 3x3 block around its cell, nine bubbles away from the edges.
		assertEquals(cells(6, 4, (dx, dy) -> Math.abs(dx) <= 1 && Math.abs(dy) <= 1), popped);
		popped = tap(6, 4, HORIZONTAL, 6, 4);
		assertEquals(cells(6, 4, (dx, dy) -> dy == 0), popped);
		popped = tap(6, 4, VERTICAL, 6, 4);
		assertEquals(cells(6, 4, (dx, dy) -> dx == 0), popped);
		popped = tap(6, 4, NEEDLE, 6, 4);
		// The needle takes both diagonals through the cell, the cell itself included.
		assertEquals(cells(6, 4, (dx, dy) -> Math.abs(dx) == Math.abs(dy)), popped);
		// a bomb sets off the vertical special in its reach
		popped = tap(6, 4, BOMB, 6, 4, VERTICAL, 7, 5);
		// The vertical special at (7, 5) lies in the bomb's block, so all of column 7 is popped as
		// well.
		assertEquals(cells(6, 4, (dx, dy) -> Math.abs(dx) <= 1 && Math.abs(dy) <= 1 || dx == 1), popped);

		popped = tap(6, 4, GUM, 6, 4);
		// Gum pops six bubbles, all within two cells of the centre; which six is not checked.
		assertEquals(6, popped.size());
		assertTrue(cells(6, 4, (dx, dy) -> Math.abs(dx) <= 2 && Math.abs(dy) <= 2).containsAll(popped));

		// switch colour pops only itself and turns every bubble of one colour into another
		popped = tap(6, 4, SWITCH, 6, 4);
		assertEquals(cells(6, 4, (dx, dy) -> dx == 0 && dy == 0), popped);
		Bubble special = popped.iterator().next();
		// If no bubble changed colour, from and to both stay -1 and the assertNotEquals below
		// fails.
		int from = -1, to = -1;
		for (Map.Entry<Bubble, Integer> e : colours.entrySet()) {
			if (e.getKey() != special && e.getKey().getBubbleColor() != e.getValue()) {
				from = e.getValue();
				to = e.getKey().getBubbleColor();
			}
		}
		assertNotEquals(from, to);
		for (Map.Entry<Bubble, Integer> e : colours.entrySet()) {
			if (e.getKey() != special) {
				// Each bubble that had colour from must now have colour to, and every other bubble
				// keeps its recorded colour.
				assertEquals(e.getValue() == from ? to : e.getValue(), e.getKey().getBubbleColor());
			}
		}
	}

	// the bubbles that were, before the tap, at offsets from (x, y) that rule accepts
	private Set<Bubble> cells(int x, int y, java.util.function.BiPredicate<Integer, Integer> rule) {
		Set<Bubble> set = new HashSet<Bubble>();
		for (Map.Entry<Bubble, int[]> e : places.entrySet()) {
			// Offsets come from the recorded places, so offset (0, 0) is the tapped cell itself.
			if (rule.test(e.getValue()[0] - x, e.getValue()[1] - y)) {
				set.add(e.getKey());
			}
		}
		return set;
	}

	/**
	 * Once the board is still, paints it, puts the specials (type, column, row, ...) in, taps (x, y);
	 * returns the bubbles the tap took off the board.
	 */
	private Set<Bubble> tap(int x, int y, int... specials) {
		Bubble[][] grid = board.bubblesGrid;
		// Returns false until every bubble rests in its cell: x at the middle of its column and y
		// at (row + 1) heights; with 40-pixel bubbles, cell (2, 0) is at x 100, y 40.
		device.waitFor(() -> {
			for (int i = 0; i < grid.length; i++) {
				for (int j = 0; j < grid[0].length; j++) {
					Bubble b = grid[i][j];
					if (b.getX() != i * b.getUnscaledWidth() + b.getUnscaledWidth() / 2 || b.getY() != (j + 1) * b.getUnscaledHeight()) {
						return false;
					}
				}
			}
			Random rand = ABPApp.rand;
			for (int i = 0; i < grid.length; i++) {
				for (int j = 0; j < grid[0].length; j++) {
					if (grid[i][j] instanceof SpecialBubble) {
						// Specials left from an earlier tap become plain bubbles, so only the
						// requested ones are on the board.
						grid[i][j].removeFromParent();
						grid[i][j] = new Bubble(j, i, 0, false, board.bubblesAtlasGroup);
						grid[i][j].updatePosition();
					}
					// Colour is column index mod 4, giving columns coloured 0, 1, 2, 3, 0, and so
					// on.
					grid[i][j].setBubbleColor(i % 4, false, 0, 0);
				}
			}
			for (int k = 0; k < specials.length; k += 3) {
				int pick = specials[k] - 1;
				// The fixed Random makes spawnSpecialBubble choose the requested type; the game's
				// own Random is put back after the loop.
				ABPApp.rand = new Random() {
					public int nextInt(int n) {
						return pick;
					}
				};
				grid[specials[k + 1]][specials[k + 2]].removeFromParent();
				// spawnSpecialBubble takes row then column, while the grid is indexed
				// [column][row].
				grid[specials[k + 1]][specials[k + 2]] = Bubble.spawnSpecialBubble(specials[k + 2], specials[k + 1], false, board.bubblesAtlasGroup);
			}
			ABPApp.rand = rand;
			colours.clear();
			places.clear();
			for (Bubble[] column : grid) {
				for (Bubble b : column) {
					colours.put(b, b.getBubbleColor());
					places.put(b, new int[] { b.getColumn(), b.getRow() });
				}
			}
			return true;
		}, 30000);
		// The count is read before the tap so the wait ends as soon as a pop is counted.
		int left = board.getBubblesLeft();
		GameStart.tapBubble(device, board, grid[x][y]);
		device.waitFor(() -> board.getBubblesLeft() < left, 10000);
		// Refill bubbles are new objects not in colours, so removing every bubble still in the
		// grid leaves only the popped ones.
		Set<Bubble> popped = new HashSet<Bubble>(colours.keySet());
		for (Bubble[] column : grid) {
			for (Bubble b : column) {
				popped.remove(b);
			}
		}
		return popped;
	}
}
