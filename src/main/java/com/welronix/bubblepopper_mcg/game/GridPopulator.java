/*
 * Fills every cell with a new bubble in a random colour, or in colour 0 when the easy-level cheat
 * is on.
 */
package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.ui.node.AtlasSpriteGroup;

/**
 * Fills a board's grid with bubbles.
 */
public class GridPopulator {
	public static void fillInGrid(GameBoard gameBoard, Bubble[][] grid, AtlasSpriteGroup atlases) {

		for (int row = 0; row < grid.length; row++) {
			for (int col = 0; col < grid[0].length; col++) {
				// The cheat flag is checked for each cell. Each random colour is drawn from 0 up
				// to, but not including, getNumberOfColors().
				if (ABPApp.cheatEasyLevels) {
					grid[row][col] = new Bubble(col, row, 0, gameBoard.getSmallerBubbles(), atlases);
				} else {
					grid[row][col] = new Bubble(col, row, ABPApp.rand.nextInt(gameBoard.getNumberOfColors()), gameBoard.getSmallerBubbles(), atlases);
				}
			}
		}

	}
}
