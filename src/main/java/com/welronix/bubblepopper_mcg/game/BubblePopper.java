/*
 * Works out which bubbles on a column-by-row grid pop for a tap and for each special bubble, marks
 * each with a popping order, starts its exit animation and clears its grid cell. Each public pop
 * method clears allBubbles and then returns a value of 0.4 plus 0.075 per step of spread. The
 * private overloads add a nextWait offset, so a special hit by another special runs through
 * chainComboTogether and can raise the caller's result. allBubbles gathers every bubble in the
 * whole chain, so getScore and getNumberOfBubbles describe the last pop and must be called after
 * it. checkForMoves reports whether any same-colour pair still touches.
 */
package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.special.BombSpecial;
import com.welronix.bubblepopper_mcg.game.special.BubbleGumSpecial;
import com.welronix.bubblepopper_mcg.game.special.HorizontalSpecial;
import com.welronix.bubblepopper_mcg.game.special.NeedleSpecial;
import com.welronix.bubblepopper_mcg.game.special.SwitchColorSpecial;
import com.welronix.bubblepopper_mcg.game.special.VerticalSpecial;
import com.welronix.bubblepopper_mcg.util.Sound;

import java.util.LinkedList;
import java.util.Vector;

public class BubblePopper
{
	/**
	 * Bubbles in the flood-fill wave that pop is expanding; normalPop seeds it with the tapped
	 * bubble.
	 */
	private LinkedList<Bubble> currentLevelBubbles;
	/**
	 * Bubbles found while expanding the current wave; pop moves them into currentLevelBubbles for
	 * the next pass.
	 */
	private LinkedList<Bubble> nextLevelBubbles;
	/**
	 * Every bubble taken by the last public pop call, chained specials included; its size drives
	 * getScore and getNumberOfBubbles.
	 */
	private Vector<Bubble> allBubbles;
	/**
	 * Wave count for normalPop and the line and diagonal specials, and a recolour counter in
	 * switchColors; recursive specials overwrite it, so each one reads it into its result before
	 * chaining.
	 */
	private int currentLevel;

	public BubblePopper()
	{
		currentLevelBubbles = new LinkedList<Bubble>();
		nextLevelBubbles = new LinkedList<Bubble>();
		allBubbles = new Vector<Bubble>();
	}
	/**
	 * Pops the 4-connected group of same-colour, not-yet-popping bubbles around startingBubble. If
	 * no neighbour matches, nothing pops, allBubbles stays empty and 0 is returned. Otherwise the
	 * result is 0.4 + 0.075 per wave; for example, a group reaching three steps out gives 0.625.
	 */
	public float normalPop(Bubble startingBubble, Bubble[][] bubbleMatrix)
	{
		// State from the previous pop is cleared first, because pop and checkBubble only ever
		// append.
		allBubbles.removeAllElements();
		currentLevelBubbles.clear();
		nextLevelBubbles.clear();
		currentLevel = 0;
		currentLevelBubbles.add(startingBubble);
		pop(bubbleMatrix);
		float retval;
		// currentLevel is still 0 only when checkBubble found no match beside startingBubble,
		// since pop raises it whenever a new wave exists.
		if (currentLevel == 0)
		{
			retval = 0;			
		}
		else
		{
			if (ABPApp.isNook())
			{
				Sound.getSoundNamed("pop3z.ogg").play();
			}
			for (int i = 0; i < allBubbles.size(); i++)
			{
				Bubble bubble = allBubbles.elementAt(i);
				bubble.animateOut(1.f, 0.f);
				// Cells are nulled only after the flood fill has finished, so the fill always sees
				// the full grid.
				bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
			}
			retval = .4f + .075f*currentLevel;
		}
		return retval;
	}

	/**
	 * Clears allBubbles so the score covers only this blast and its chain, then runs the blast
	 * with no offset.
	 */
	public float bombPop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors)
	{
		allBubbles.removeAllElements();
		return bombPop(originalBubble, bubbleMatrix, numColors, 0f);
	}

	/**
	 * Pops the 3x3 block around originalBubble. The centre gets popping index 0 and each
	 * surrounding bubble not yet popping gets 1, so bubbles already claimed elsewhere in the chain
	 * are skipped. Cells outside the grid are ignored, so a corner bomb takes at most 4 bubbles.
	 */
	private float bombPop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors, float nextWait)
	{
		originalBubble.setPoppingIndex(0);
		allBubbles.add(originalBubble);
		Vector<Bubble> specialsTempBubbles = new Vector<Bubble>();
		specialsTempBubbles.add(originalBubble);
		int mainCol = originalBubble.getColumn();
		int mainRow = originalBubble.getRow();
		Bubble bubble;
		for (int i = mainCol - 1; i < mainCol + 2; i++)
		{
			for (int j = mainRow - 1; j < mainRow + 2; j++)
			{
				if (!checkBounds(bubbleMatrix, i, j))
				{
					continue;
				}

				if (bubbleMatrix[i][j] != null && bubbleMatrix[i][j].getPoppingIndex() == -1)
				{
					// surrounding bubble, not popping yet
					bubble = bubbleMatrix[i][j];
					bubble.setPoppingIndex(1);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubbleMatrix[i][j]);
				}
			}
		}
		// The base is one step past the centre, 0.475 plus the offset; a chained special that ends
		// later raises it.
		float retval = .4f + .075f + nextWait;
		for (int i = 0; i < specialsTempBubbles.size(); i++)
		{
			bubble = specialsTempBubbles.elementAt(i);
			// The bomb itself is removed here; plain neighbours are removed below only when
			// chainComboTogether returns -1.
			if (bubble == originalBubble)
			{
				bubble.animateOut(1, nextWait);
				bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
			}
			else
			{
				// A special in the blast fires 0.075 later and clears its own cell inside the
				// recursive call; its result only matters if it exceeds the current one.
				float retfloat = chainComboTogether(bubble, bubbleMatrix, numColors, nextWait + .075f);
				if (retfloat > retval)
				{
					retval = retfloat;
				}
				else if (retfloat == -1)
				{
					bubble.animateOut(1, nextWait);
					bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
				}
			}
		}
		return retval;
	}

	public float bubbleGumPop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors)
	{
		allBubbles.removeAllElements();
		return bubbleGumPop(originalBubble, bubbleMatrix, numColors, 0f);
	}

	/**
	 * Pops originalBubble plus up to five random not-yet-popping bubbles in the 5x5 square centred
	 * on it.
	 */
	private float bubbleGumPop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors, float nextWait)
	{
		originalBubble.setPoppingIndex(0);
		allBubbles.add(originalBubble);
		Vector<Bubble> specialsTempBubbles = new Vector<Bubble>();
		specialsTempBubbles.add(originalBubble);
		int mainCol = originalBubble.getColumn();
		int mainRow = originalBubble.getRow();
		Bubble bubble;
		int numberToRemove = 5;
		// Counting candidates first caps the number of random picks, so the pick loop below can
		// always find enough bubbles and ends.
		int normalBubbles = 0;
		int i, j;
		for (i = mainCol - 2; i < mainCol + 3; i++)
		{
			for (j = mainRow - 2; j < mainRow + 3; j++)
			{
				if (!checkBounds(bubbleMatrix, i, j))
				{
					continue;
				}

				if (bubbleMatrix[i][j] != null && bubbleMatrix[i][j].getPoppingIndex() == -1)
				{
					// surrounding bubble, not popping yet
					normalBubbles++;
				}
			}
		}
		if (normalBubbles < numberToRemove)
		{
			numberToRemove = normalBubbles;
		}
		// Random cells in the 5x5 window are drawn until enough are taken. A taken bubble gets a
		// popping index, so it cannot be drawn twice. Indices count down from the number of picks,
		// so five picks get 5, 4, 3, 2, 1.
		while (numberToRemove > 0)
		{
			i = ABPApp.rand.nextInt(5) + mainCol - 2;
			j = ABPApp.rand.nextInt(5) + mainRow - 2;
			if (checkBounds(bubbleMatrix, i, j))
			{
				if (bubbleMatrix[i][j] != null && bubbleMatrix[i][j].getPoppingIndex() == -1)
				{
					// surrounding bubble, not popping yet
					bubble = bubbleMatrix[i][j];
					bubble.setPoppingIndex(numberToRemove);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubbleMatrix[i][j]);
					numberToRemove--;
				}
			}
		}
		// 0.775 is 0.4 + 0.075*5, the longest stagger that five picks can produce.
		float retval = .775f + nextWait;
		for (i = 0; i < specialsTempBubbles.size(); i++)
		{
			bubble = specialsTempBubbles.elementAt(i);
			if (bubble == originalBubble)
			{
				bubble.animateOutForBubblegum(nextWait, originalBubble);
				bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
			}
			else
			{
				// A chained special starts 0.075 per popping index later; with five picks, the
				// first one drawn waits 0.375 past the offset.
				float retfloat = chainComboTogether(bubble, bubbleMatrix, numColors, nextWait + bubble.getPoppingIndex()*.075f);
				if (retfloat > retval)
				{
					retval = retfloat;
				}
				else if (retfloat == -1)
				{
					bubble.animateOutForBubblegum(nextWait, originalBubble);
					bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
				}
			}
		}
		return retval;
	}

	public float verticalPop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors)
	{
		allBubbles.removeAllElements();
		return verticalPop(originalBubble, bubbleMatrix, numColors, 0f);
	}
	
	/**
	 * Pops every bubble not yet popping in originalBubble's column, stepping one row up and one
	 * row down per pass. Empty or already-popping cells are passed over and do not stop the line.
	 * Each bubble's popping index is its distance from the centre.
	 */
	private float verticalPop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors, float nextWait)
	{
		originalBubble.setPoppingIndex(0);
		allBubbles.add(originalBubble);
		Vector<Bubble> specialsTempBubbles = new Vector<Bubble>();
		specialsTempBubbles.add(originalBubble);
		int mainCol = originalBubble.getColumn();
		int mainRow = originalBubble.getRow();
		Bubble bubble;
		currentLevel = 0;
		int aboveRow = mainRow-1;
		int belowRow = mainRow+1;
		// Runs until both ends leave the grid, so currentLevel ends at the larger distance to an
		// edge. With 10 rows and the bubble at row 3 it reaches 6, giving 0.85 plus the offset.
		while (aboveRow >= 0 || belowRow < bubbleMatrix[0].length)
		{
			currentLevel++;
			if (checkBounds(bubbleMatrix, mainCol, aboveRow))
			{
				if (bubbleMatrix[mainCol][aboveRow] != null && bubbleMatrix[mainCol][aboveRow].getPoppingIndex() == -1)
				{
					bubble = bubbleMatrix[mainCol][aboveRow];
					bubble.setPoppingIndex(currentLevel);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubble);
				}
			}
			if (checkBounds(bubbleMatrix, mainCol, belowRow))
			{
				if (bubbleMatrix[mainCol][belowRow] != null && bubbleMatrix[mainCol][belowRow].getPoppingIndex() == -1)
				{
					bubble = bubbleMatrix[mainCol][belowRow];
					bubble.setPoppingIndex(currentLevel);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubble);
				}
			}
			aboveRow--;
			belowRow++;
		}
		float retval = .4f + .075f*currentLevel + nextWait;
		for (int i = 0; i < specialsTempBubbles.size(); i++)
		{
			bubble = specialsTempBubbles.elementAt(i);
			if (bubble == originalBubble)
			{
				bubble.animateOut(1, nextWait);
				bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
			}
			else
			{
				// Chained specials start 0.075 later per row of distance.
				float retfloat = chainComboTogether(bubble, bubbleMatrix, numColors, nextWait + bubble.getPoppingIndex()*.075f);
				if (retfloat > retval)
				{
					retval = retfloat;
				}
				else if (retfloat == -1)
				{
					bubble.animateOut(1, nextWait);
					bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
				}
			}
		}
		return retval;
	}

	public float horizontalPop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors)
	{
		allBubbles.removeAllElements();
		return horizontalPop(originalBubble, bubbleMatrix, numColors, 0f);
	}

	/**
	 * Works like verticalPop but along originalBubble's row, stepping one column left and one
	 * column right per pass; currentLevel ends at the larger distance to the left or right edge.
	 */
	private float horizontalPop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors, float nextWait)
	{
		originalBubble.setPoppingIndex(0);
		allBubbles.add(originalBubble);
		Vector<Bubble> specialsTempBubbles = new Vector<Bubble>();
		specialsTempBubbles.add(originalBubble);
		int mainCol = originalBubble.getColumn();
		int mainRow = originalBubble.getRow();
		Bubble bubble;
		currentLevel = 0;
		int leftColumn = mainCol-1;
		int rightColumn = mainCol+1;
		while (leftColumn >= 0 || rightColumn < bubbleMatrix.length)
		{
			currentLevel++;
			if (checkBounds(bubbleMatrix, leftColumn, mainRow))
			{
				if (bubbleMatrix[leftColumn][mainRow] != null && bubbleMatrix[leftColumn][mainRow].getPoppingIndex() == -1)
				{
					bubble = bubbleMatrix[leftColumn][mainRow];
					bubble.setPoppingIndex(currentLevel);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubble);
				}
			}
			if (checkBounds(bubbleMatrix, rightColumn, mainRow))
			{
				if (bubbleMatrix[rightColumn][mainRow] != null && bubbleMatrix[rightColumn][mainRow].getPoppingIndex() == -1)
				{
					bubble = bubbleMatrix[rightColumn][mainRow];
					bubble.setPoppingIndex(currentLevel);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubble);
				}
			}
			leftColumn--;
			rightColumn++;
		}
		float retval = .4f + .075f*currentLevel + nextWait;
		for (int i = 0; i < specialsTempBubbles.size(); i++)
		{
			bubble = specialsTempBubbles.elementAt(i);
			if (bubble == originalBubble)
			{
				bubble.animateOut(1, nextWait);
				bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
			}
			else
			{
				float retfloat = chainComboTogether(bubble, bubbleMatrix, numColors, nextWait + bubble.getPoppingIndex()*.075f);
				if (retfloat > retval)
				{
					retval = retfloat;
				}
				else if (retfloat == -1)
				{
					bubble.animateOut(1, nextWait);
					bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
				}
			}
		}
		return retval;
	}

	public float needlePop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors)
	{
		allBubbles.removeAllElements();
		return needlePop(originalBubble, bubbleMatrix, numColors, 0f);
	}

	/**
	 * Pops bubbles on both diagonals through originalBubble, moving one cell outward on all four
	 * diagonal arms per pass.
	 */
	private float needlePop(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors, float nextWait)
	{
		originalBubble.setPoppingIndex(0);
		allBubbles.add(originalBubble);
		Vector<Bubble> specialsTempBubbles = new Vector<Bubble>();
		specialsTempBubbles.add(originalBubble);
		int mainCol = originalBubble.getColumn();
		int mainRow = originalBubble.getRow();
		Bubble bubble;
		currentLevel = 0;
		int l,r,t,b;
		// The loop runs while any single coordinate is still in range, which can outlast every
		// valid corner cell.
		for (l = mainCol-1,r = mainCol+1,t = mainRow-1,b = mainRow+1;l >= 0 || r < bubbleMatrix.length || t >= 0 ||b < bubbleMatrix[0].length;l--,r++,t--,b++) 
		{
			// Counts only passes with at least one arm cell in the grid. Each arm's valid steps
			// start at 1, so this count equals the step number whenever a bubble is taken, and
			// popping index is diagonal distance. On an 8x8 grid from corner (0,0), only the
			// down-right arm counts, reaching 7.
			if( checkBounds(bubbleMatrix, l, t) ||
				checkBounds(bubbleMatrix, l, b) ||
				checkBounds(bubbleMatrix, r, t) ||
				checkBounds(bubbleMatrix, r, b))
				currentLevel++;

			if (checkBounds(bubbleMatrix, l, t))
			{
				if (bubbleMatrix[l][t] != null && bubbleMatrix[l][t].getPoppingIndex() == -1)
				{
					bubble = bubbleMatrix[l][t];
					bubble.setPoppingIndex(currentLevel);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubble);
				}
			}

			if (checkBounds(bubbleMatrix, r, t))
			{
				if (bubbleMatrix[r][t] != null && bubbleMatrix[r][t].getPoppingIndex() == -1)
				{
					bubble = bubbleMatrix[r][t];
					bubble.setPoppingIndex(currentLevel);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubble);
				}
			}

			// next are the *-^, *-v diagonal lines
			if (checkBounds(bubbleMatrix, l, b))
			{
				if (bubbleMatrix[l][b] != null && bubbleMatrix[l][b].getPoppingIndex() == -1)
				{
					bubble = bubbleMatrix[l][b];
					bubble.setPoppingIndex(currentLevel);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubble);
				}
			}
			if (checkBounds(bubbleMatrix, r, b))
			{
				if (bubbleMatrix[r][b] != null && bubbleMatrix[r][b].getPoppingIndex() == -1)
				{
					bubble = bubbleMatrix[r][b];
					bubble.setPoppingIndex(currentLevel);
					allBubbles.add(bubble);
					specialsTempBubbles.add(bubble);
				}
			}

		}
		// Diagonal steps are timed at 0.15, twice the 0.075 used by the line specials. The 8x8
		// corner case gives 0.4 + 1.05 = 1.45 plus the offset.
		float retval = .4f + .075f*currentLevel*2 + nextWait;
		for (int i = 0; i < specialsTempBubbles.size(); i++)
		{
			bubble = specialsTempBubbles.elementAt(i);
			if (bubble == originalBubble)
			{
				bubble.animateOut(2, nextWait);
				bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
			}
			else
			{
				float retfloat = chainComboTogether(bubble, bubbleMatrix, numColors, nextWait + .15f*bubble.getPoppingIndex());
				if (retfloat > retval)
				{
					retval = retfloat;
				}
				else if (retfloat == -1)
				{
					bubble.animateOut(2, nextWait);
					bubbleMatrix[bubble.getColumn()][bubble.getRow()] = null;
				}
			}
		}
		return retval;
	}

	public float switchColors(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors)
	{
		allBubbles.removeAllElements();
		return switchColors(originalBubble, bubbleMatrix, numColors, 0);
	}

	/**
	 * Removes originalBubble at once, then recolours each not-yet-popping bubble of one random
	 * colour to a different random colour, scanning square rings of growing radius. Recoloured
	 * bubbles are neither popped nor added to allBubbles.
	 */
	private float switchColors(Bubble originalBubble, Bubble[][] bubbleMatrix, int numColors, float nextWait)
	{
		allBubbles.add(originalBubble);
		originalBubble.setPoppingIndex(0);
		originalBubble.animateOut(1, nextWait);
		bubbleMatrix[originalBubble.getColumn()][originalBubble.getRow()] = null;
		currentLevel = 0;
		int mainCol = originalBubble.getColumn();
		int mainRow = originalBubble.getRow();
		int l,r,t,b;
		l = mainCol-1;
		r = mainCol+1;
		t = mainRow-1;
		b = mainRow+1;
		// Both colours come from 0..numColors-1 and are redrawn until they differ, so numColors
		// must be at least 2 for this loop to end.
		int startColor = ABPApp.rand.nextInt(numColors);
		int endColor = ABPApp.rand.nextInt(numColors);
		while(startColor == endColor)
			endColor = ABPApp.rand.nextInt(numColors);
		Bubble bubble;
		// Each pass walks one ring clockwise: the top edge left to right, the right edge down, the
		// bottom edge right to left, then the left edge up, visiting each ring cell once. Rings
		// grow until all four sides lie outside the grid.
		while(l >= 0 || r < bubbleMatrix.length || t >= 0 ||b < bubbleMatrix[0].length)
		{
			int i,j;
			i = l;
			j = t;
			while(i <= r )
			{
				if(checkBounds(bubbleMatrix, i, j))
				{
					bubble = bubbleMatrix[i][j];
					if(bubble != null && bubble.getPoppingIndex() == -1 && bubble.getBubbleColor() == startColor)
					{
						// Counts recoloured bubbles, so each bubble passes its place in the sweep
						// order to setBubbleColor.
						currentLevel++;
						bubble.setBubbleColor(endColor, true, currentLevel, nextWait);
					}
				}
				i++;
			}
			i = r;
			j = t + 1;
			while(j <= b)
			{
				if(checkBounds(bubbleMatrix, i, j))
				{
					bubble = bubbleMatrix[i][j];
					if(bubble != null && bubble.getPoppingIndex() == -1 && bubble.getBubbleColor() == startColor)
					{
						currentLevel++;
						bubble.setBubbleColor(endColor, true, currentLevel, nextWait);
					}
				}
				j++;
			}
			i = r - 1;
			j = b;
			while(i >= l)
			{
				if(checkBounds(bubbleMatrix, i, j))
				{
					bubble = bubbleMatrix[i][j];
					if(bubble != null && bubble.getPoppingIndex() == -1 && bubble.getBubbleColor() == startColor)
					{
						currentLevel++;
						bubble.setBubbleColor(endColor, true, currentLevel, nextWait);
					}
				}
				i--;
			}
			i = l;
			j = b - 1;
			while(j > t)
			{
				if(checkBounds(bubbleMatrix, i, j))
				{
					bubble = bubbleMatrix[i][j];
					if(bubble != null && bubble.getPoppingIndex() == -1 && bubble.getBubbleColor() == startColor)
					{
						currentLevel++;
						bubble.setBubbleColor(endColor, true, currentLevel, nextWait);
					}
				}
				j--;
			}
			l--;
			t--;
			r++;
			b++;
		}
		// Never -1, so a caller in chainComboTogether leaves removal to this method, which has
		// already nulled the cell. For example, 4 recoloured bubbles give 0.4 + 0.3 = 0.7.
		return .4f + .075f*currentLevel + nextWait;
	}

	/**
	 * Runs the matching special's private pop with the given offset and returns its result. It
	 * returns -1 for a plain bubble, which tells the caller to remove that bubble itself. The
	 * order of the instanceof tests decides a bubble that matches more than one type.
	 */
	private float chainComboTogether(Bubble b, Bubble[][] bubbleMatrix, int numColors, float nextWait)
	{
		float childWait = -1;
		if (b instanceof BombSpecial)
		{
			childWait = bombPop(b, bubbleMatrix, numColors, nextWait);
		}
		else if (b instanceof BubbleGumSpecial)
		{
			childWait = bubbleGumPop(b, bubbleMatrix, numColors, nextWait);
		}
		else if (b instanceof HorizontalSpecial)
		{
			childWait = horizontalPop(b, bubbleMatrix, numColors, nextWait);
		}
		else if (b instanceof VerticalSpecial)
		{
			childWait = verticalPop(b, bubbleMatrix, numColors, nextWait);
		}
		else if (b instanceof NeedleSpecial)
		{
			childWait = needlePop(b, bubbleMatrix, numColors, nextWait);
		}
		else if (b instanceof SwitchColorSpecial)
		{
			childWait = switchColors(b, bubbleMatrix, numColors, nextWait);
		}
		return childWait;		
	}

	/**
	 * Breadth-first flood fill: expands each bubble of the current wave through checkBubble, then,
	 * if new bubbles were found, counts one more wave and recurses on them. Recursion depth equals
	 * the number of waves.
	 */
	private void pop(Bubble[][] bubbleMatrix)
	{
		while (currentLevelBubbles.size() > 0)
		{
			Bubble b = currentLevelBubbles.remove();
			checkBubble(b, bubbleMatrix, b.getColumn() - 1, b.getRow());
			checkBubble(b, bubbleMatrix, b.getColumn() + 1, b.getRow());
			checkBubble(b, bubbleMatrix, b.getColumn(), b.getRow() - 1);
			checkBubble(b, bubbleMatrix, b.getColumn(), b.getRow() + 1);
		}
		if (nextLevelBubbles.size() > 0)
		{
			currentLevel++;
			while (nextLevelBubbles.size() > 0)
			{
				currentLevelBubbles.add(nextLevelBubbles.remove());
			}
			pop(bubbleMatrix);
		}
	}

	/**
	 * Claims the cell if it is in the grid and holds a bubble of b's colour that is not yet
	 * popping. The first match also marks b with index 0 and records it, which is how the starting
	 * bubble joins allBubbles only when it has a partner. The claimed bubble gets currentLevel+1
	 * and joins the next wave.
	 */
	private void checkBubble(Bubble b, Bubble[][] bubbleMatrix, int col, int row)
	{
		if (checkBounds(bubbleMatrix, col, row))
		{
			if (bubbleMatrix[col][row] != null && bubbleMatrix[col][row].getBubbleColor() == b.getBubbleColor() && bubbleMatrix[col][row].getPoppingIndex()==-1)
			{
				if (b.getPoppingIndex() == -1)
				{
					b.setPoppingIndex(0);
					allBubbles.add(b);
				}
				Bubble nextBubble = bubbleMatrix[col][row];
				nextBubble.setPoppingIndex(currentLevel+1);
				nextLevelBubbles.add(nextBubble);
				allBubbles.add(nextBubble);
			}
		}
	}

	/**
	 * The score is gameLevel * multiplier * bubble count * 3 * comboLevel, truncated. The
	 * multiplier is 0.5 on easy, 1 on medium and 2 for any other value. Level 2, medium, 10
	 * bubbles, combo 1 gives 60; on easy it gives 30.
	 */
	public int getScore(byte gameDifficulty, int gameLevel, int comboLevel)
	{
		float multiplier = 2;
		if(gameDifficulty == GameBoard.EASY_DIFF)
			multiplier = 0.5F;
		else if(gameDifficulty == GameBoard.MED_DIFF)
			multiplier = 1;
		return (int)(gameLevel*multiplier*allBubbles.size()*3*comboLevel);
	}

	public int getNumberOfBubbles()
	{
		return allBubbles.size();
	}

	/**
	 * True if any bubble has a same-colour neighbour up, down, left or right; popping index is not
	 * checked.
	 */
	public boolean checkForMoves(Bubble[][] bubbleMatrix)
	{
		for (int i = 0; i < bubbleMatrix.length; i++)
		{
			for (int j = 0; j < bubbleMatrix[0].length; j++)
			{
				if (bubbleMatrix[i][j] != null && hasSameColorBubbleAround(bubbleMatrix[i][j], bubbleMatrix))
				{
					return true;
				}
			}
		}
		return false;
	}

	private boolean hasSameColorBubbleAround(Bubble b, Bubble[][] bubbleMatrix)
	{
		return bubbleToSide(b, bubbleMatrix, b.getColumn() - 1, b.getRow()) ||
			bubbleToSide(b, bubbleMatrix, b.getColumn() + 1, b.getRow()) ||
			bubbleToSide(b, bubbleMatrix, b.getColumn(), b.getRow() - 1) ||
			bubbleToSide(b, bubbleMatrix, b.getColumn(), b.getRow() + 1);
	}

	private boolean bubbleToSide(Bubble b, Bubble[][] bubbleMatrix, int col, int row)
	{
		boolean retval = false;
		if(checkBounds(bubbleMatrix, col, row))
		{
			retval = bubbleMatrix[col][row] != null && bubbleMatrix[col][row].getBubbleColor() == b.getBubbleColor();
		}
		return retval;		
	}

	/**
	 * The matrix is indexed [column][row], and the row count comes from column 0, so the grid is
	 * assumed rectangular with at least one column.
	 */
	private boolean checkBounds(Bubble[][] bubbleMatrix, int col, int row)
	{
		return (col >= 0 && col < bubbleMatrix.length && row >= 0 && row < bubbleMatrix[0].length);
	}
}
