package com.welronix.bubblepopper_mcg.game;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.action.AtlasSpriteAnimation;
import com.welronix.bubblepopper_mcg.game.action.BubbleScaleAction;
import com.welronix.bubblepopper_mcg.game.minigame.CatchingBubble;
import com.welronix.bubblepopper_mcg.game.minigame.MatchingBubble;
import com.welronix.bubblepopper_mcg.game.minigame.PoppingBubble;
import com.welronix.bubblepopper_mcg.game.minigame.ShootingBubble;
import com.welronix.bubblepopper_mcg.game.special.BombSpecial;
import com.welronix.bubblepopper_mcg.game.special.BubbleGumSpecial;
import com.welronix.bubblepopper_mcg.game.special.HorizontalSpecial;
import com.welronix.bubblepopper_mcg.game.special.NeedleSpecial;
import com.welronix.bubblepopper_mcg.game.special.SwitchColorSpecial;
import com.welronix.bubblepopper_mcg.game.special.VerticalSpecial;
import com.welronix.bubblepopper_mcg.util.Sound;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedSavable;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.ui.node.AtlasSpriteGroup;
import com.welronix.util.Point;

import java.util.Vector;

/**
 * A bubble on the board. Its anchor is its bottom centre; the board's cell (column, row) has its top left
 * corner at (column * width, row * height) of the board's sprite group, row 0 at the top.
 */
public class Bubble extends AtlasSprite implements OrderedSavable
{
	public static final Vector<String> POP_FRAMES = new Vector<String>();
	public static final Vector<String> POP_FRAMES_SMALL = new Vector<String>();

	// One image per colour, indexed by bubbleColor
	protected static final String[] IMAGE_NAMES = { "bubble_blue.png", "bubble_green.png", "bubble_orange.png",
			"bubble_pink.png", "bubble_purple.png", "bubble_yellow.png" };
	/**
	 * Same colour order as IMAGE_NAMES, so one bubbleColor index works for both sizes.
	 */
	private static final String[] IMAGE_NAMES_SMALL = { "bubble_blue_small.png", "bubble_green_small.png",
			"bubble_orange_small.png", "bubble_pink_small.png", "bubble_purple_small.png", "bubble_yellow_small.png" };

	static
	{
		for(int i = 1; i <= 4; i++)
		{
			POP_FRAMES.addElement("popanim_" + i + ".png");
			POP_FRAMES_SMALL.addElement("popanim_" + i + "_small.png");
		}
	}

	/**
	 * Shared scratch point: each call overwrites it, so a caller must use or copy it before the
	 * next call.
	 */
	protected static Point tempPoint = new Point.Int(0, 0);

	// Time to move into a cell, and the delay between one row (or column) and the next
	private static final float MOVE_TIME = 0.25f;
	private static final float STAGGER_TIME = 0.05f;
	// Time of each half of the squash when a falling bubble lands
	private static final float SQUASH_TIME = 0.05f;

	protected int row;
	protected int column;
	protected int bubbleColor;
	protected boolean isSmallerBubble;
	/**
	 * Size at scale 1. Positions and hit tests use it, so a squash or colour change in progress
	 * doesn't shift the cell.
	 */
	protected int unscaledWidth;
	protected int unscaledHeight;
	// -1 while not popping, otherwise the wave of the pop this bubble is in
	private int poppingIndex = -1;

	/**
	 * color indexes IMAGE_NAMES, so it must be 0 to 5.
	 */
	public Bubble(int row, int column, int color, boolean isSmallerBubble, AtlasSpriteGroup group)
	{
		this(getImageName(color, isSmallerBubble), isSmallerBubble, group);
		this.row = row;
		this.column = column;
		bubbleColor = color;
	}

	protected Bubble(String imageName, boolean isSmallerBubble, AtlasSpriteGroup group)
	{
		super(imageName, group);
		this.isSmallerBubble = isSmallerBubble;
		// Measured here, before any scale action runs.
		unscaledWidth = (int) getWidth();
		unscaledHeight = (int) getHeight();
		setAnchorPoint(0.5f, 1f);
	}

	// for save states
	protected Bubble()
	{
		// The no-argument constructor sets no image; postLoadSetImageName supplies it and the
		// sizes after loading.
		setAnchorPoint(0.5f, 1f);
	}

	private static String getImageName(int color, boolean isSmallerBubble)
	{
		return isSmallerBubble ? IMAGE_NAMES_SMALL[color] : IMAGE_NAMES[color];
	}

	/**
	 * Turns the cell at row, column into a randomly chosen special bubble.
	 */
	public static Bubble spawnSpecialBubble(int row, int column, boolean isSmallerBubble, AtlasSpriteGroup group)
	{
		// The case numbers are the type codes that prepareForLoad maps back to the same classes.
		switch(ABPApp.rand.nextInt(6) + 1)
		{
		case 1:
			return new BombSpecial(row, column, isSmallerBubble, group);
		case 2:
			return new BubbleGumSpecial(row, column, isSmallerBubble, group);
		case 3:
			return new HorizontalSpecial(row, column, isSmallerBubble, group);
		case 4:
			return new VerticalSpecial(row, column, isSmallerBubble, group);
		case 5:
			return new NeedleSpecial(row, column, isSmallerBubble, group);
		default:
			return new SwitchColorSpecial(row, column, isSmallerBubble, group);
		}
	}

	/**
	 * Creates an empty bubble of the class that a saved type code names (getTypeForSaving, or the mini-game
	 * bubbles' LOAD_TYPE), to be filled in by initWithStateLoader.
	 */
	public static Bubble prepareForLoad(byte type)
	{
		// Codes 1 to 6 must stay in step with spawnSpecialBubble; Java rejects a LOAD_TYPE that
		// repeats another case.
		switch(type)
		{
		case 1:
			return new BombSpecial();
		case 2:
			return new BubbleGumSpecial();
		case 3:
			return new HorizontalSpecial();
		case 4:
			return new VerticalSpecial();
		case 5:
			return new NeedleSpecial();
		case 6:
			return new SwitchColorSpecial();
		case CatchingBubble.LOAD_TYPE:
			return new CatchingBubble();
		case PoppingBubble.LOAD_TYPE:
			return new PoppingBubble();
		case ShootingBubble.LOAD_TYPE:
			return new ShootingBubble();
		case MatchingBubble.LOAD_TYPE:
			return new MatchingBubble();
		// Code 0, and any code not listed, loads as a plain bubble.
		default:
			return new Bubble();
		}
	}

	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	public int getColumn()
	{
		return column;
	}

	public void setColumn(int column)
	{
		this.column = column;
	}

	public int getBubbleColor()
	{
		return bubbleColor;
	}

	/**
	 * Changes the colour at once; when animating, the image changes after level * .075 + previousWait seconds
	 * and the change is over .4 seconds later.
	 */
	public void setBubbleColor(int color, boolean animate, int level, float previousWait)
	{
		// The new colour takes effect at once for matching; only the picture waits for the
		// animation.
		bubbleColor = color;
		if(animate)
		{
			// The image swaps while the scale is 0, so the change is never seen. Example: level 2
			// and previousWait .1 gives a .25 s wait before the shrink starts.
			addAction(new SequenceAction(
				new WaitAction(level * .075f + previousWait),
				new BubbleScaleAction(this, 1f, 0f, .2f, false),
				new CallFunctionAction(new Runnable()
				{
					public void run()
					{
						// A bubble removed from its group before this point (popped, for example)
						// keeps its old image.
						if(getParentNode() != null)
							setImage(getImageName(bubbleColor, isSmallerBubble));
					}
				}),
				new BubbleScaleAction(this, 0f, 1f, .2f, false),
				new CallFunctionAction(new ResetBubbleScale(this))
			));
		}
		else
		{
			setImage(getImageName(color, isSmallerBubble));
		}
	}

	public int getPoppingIndex()
	{
		return poppingIndex;
	}

	public void setPoppingIndex(int poppingIndex)
	{
		this.poppingIndex = poppingIndex;
	}

	public void resetForNewPop()
	{
		poppingIndex = -1;
	}

	/**
	 * The pop that a tap on this bubble starts (GameBoard.popBubble): 0 pops its group of the same colour.
	 */
	public int getPoppingType()
	{
		return 0;
	}

	public int getUnscaledWidth()
	{
		return unscaledWidth;
	}

	public int getUnscaledHeight()
	{
		return unscaledHeight;
	}

	/**
	 * With the bottom-centre anchor, width 40 and height 40, column 2, row 1 gives (100, 80). The
	 * result is tempPoint.
	 */
	private static Point getCellPosition(int column, int row, int width, int height)
	{
		tempPoint.set(column * width + width / 2, row * height + height);
		return tempPoint;
	}

	/**
	 * Puts the bubble in its cell.
	 */
	public void updatePosition()
	{
		setPosition(getCellPosition(column, row, unscaledWidth, unscaledHeight));
	}

	/**
	 * Moves the bubble from where it is down into its cell, landing with a squash.
	 * 
	 * @param rowsFromBottom the bubble's row counted from the bottom
	 * @param lowestGapRowsFromBottom the lowest gap in its column, counted from the bottom; the lowest bubbles
	 *            move first
	 * @return the time the animation takes after waitTime
	 */
	public float animateDown(int rowsFromBottom, int lowestGapRowsFromBottom, float waitTime)
	{
		// Example: rowsFromBottom 3 and lowest gap 1 give a .1 s delay, and the method returns .1
		// + .25 + 2 * .05 = .45.
		float delay = (rowsFromBottom - lowestGapRowsFromBottom) * STAGGER_TIME;
		addAction(new SequenceAction(
			new WaitAction(waitTime + delay),
			new MoveAction(MOVE_TIME, this, getCellPosition(column, row, unscaledWidth, unscaledHeight)),
			new BubbleScaleAction(this, 1f, 0.85f, SQUASH_TIME, true),
			new BubbleScaleAction(this, 0.85f, 1f, SQUASH_TIME, true),
			new CallFunctionAction(new ResetBubbleScale(this))
		));
		return delay + MOVE_TIME + 2 * SQUASH_TIME;
	}

	/**
	 * Moves the bubble right into its cell when empty columns close up.
	 * 
	 * @param colsFromRight the bubble's column counted from the right
	 * @param rightmostGapColsFromRight the rightmost empty column, counted from the right; the rightmost bubbles
	 *            move first
	 * @return the time the animation takes after waitTime
	 */
	public float animateRight(int colsFromRight, int rightmostGapColsFromRight, float waitTime)
	{
		// Example: colsFromRight 2 and rightmost gap 0 give a .1 s delay, and the method returns
		// .35.
		float delay = (colsFromRight - rightmostGapColsFromRight) * STAGGER_TIME;
		addAction(new SequenceAction(
			new WaitAction(waitTime + delay),
			new MoveAction(MOVE_TIME, this, getCellPosition(column, row, unscaledWidth, unscaledHeight))
		));
		return delay + MOVE_TIME;
	}

	/**
	 * Drops the bubble below the bottom of the screen, the bottom rows first.
	 * 
	 * @return the time the animation takes after waitTime
	 */
	public float animateDownOffScreen(int rowsFromBottom, int unused, float waitTime)
	{
		// Row 0 from the bottom leaves first; each row above waits .05 s more.
		float delay = rowsFromBottom * STAGGER_TIME;
		tempPoint.set(0, Director.screenSize.height);
		addAction(new SequenceAction(
			new WaitAction(waitTime + delay),
			new MoveAction(MOVE_TIME * 2, this, tempPoint, true)
		));
		return delay + MOVE_TIME * 2;
	}

	/**
	 * Moves the bubble diagonally from the cell (originalCol, originalRow) into its new cell (action mode).
	 * 
	 * @param lowestRow the lowest row that a bubble tumbles into in this pass; the lowest bubbles move first
	 * @return the time the animation takes after waitTime
	 */
	public float tumbleDown(int lowestRow, float waitTime, int originalCol, int originalRow)
	{
		// Rows grow downward, so the bubble nearest lowestRow gets the shortest delay.
		float delay = (lowestRow - row) * STAGGER_TIME;
		// Cloned because the next getCellPosition call overwrites tempPoint; without the copy,
		// start and end would be the same point.
		Point start = Point.clone(getCellPosition(originalCol, originalRow, unscaledWidth, unscaledHeight));
		addAction(new SequenceAction(
			new WaitAction(waitTime + delay),
			new MoveAction(MOVE_TIME, this, start, getCellPosition(column, row, unscaledWidth, unscaledHeight))
		));
		return delay + MOVE_TIME;
	}

	/**
	 * Pops the bubble after poppingIndex * .075 * waitFactor + previousWait seconds and removes it .4 seconds later.
	 */
	public void animateOut(float waitFactor, float previousWait)
	{
		// Example: poppingIndex 3, waitFactor 1 and previousWait 0 give a .225 s wait. Each wave
		// pops .075 s after the one before.
		float wait = getPoppingIndex() * .075f * waitFactor + previousWait;
		addAction(new SequenceAction(
			new WaitAction(wait),
			new CallFunctionAction(new Runnable()
			{
				public void run()
				{
					// On the Nook, BubblePopper plays one sound for the whole pop
					if(!ABPApp.isNook())
						Sound.getSoundNamed("pop" + (ABPApp.rand.nextInt(5) + 1) + "z.ogg").play();
				}
			}),
			new AtlasSpriteAnimation(0.1f, this, isSmallerBubble ? POP_FRAMES_SMALL : POP_FRAMES)
		));
		// Runs alongside the pop animation, removing the bubble .4 s after its pop begins.
		addAction(new SequenceAction(
			new WaitAction(0.4f + wait),
			new CommonAction.RemoveFromParentAction(this)
		));
	}

	/**
	 * Pulls the bubble into the bubble gum special that caught it, after poppingIndex * .075 + previousWait
	 * seconds, and removes it .4 seconds later.
	 */
	public void animateOutForBubblegum(float previousWait, Bubble bubbleGumMain)
	{
		float wait = getPoppingIndex() * .075f + previousWait;
		tempPoint.set(bubbleGumMain.getX(), bubbleGumMain.getY());
		addAction(new SequenceAction(
			new WaitAction(wait),
			new MoveAction(0.4f, this, tempPoint),
			new CommonAction.RemoveFromParentAction(this)
		));
	}

	/**
	 * A tap inside the bubble's cell pops it.
	 */
	@Override
	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event)
	{
		// The tap is converted into the group's coordinates; a null location is not handled here.
		Point location = touch.getLocationInView((View) getParentNode(), tempPoint);
		// The anchor is the bottom centre, so the cell spans half a width on each side and one
		// height upward.
		if(location != null && location.getX() >= getX() - unscaledWidth / 2 && location.getX() < getX() + unscaledWidth / 2
				&& location.getY() >= getY() - unscaledHeight && location.getY() < getY())
		{
			((GameBoard) getParentNode().getParentNode()).popBubble(this, getPoppingType());
			return true;
		}
		return false;
	}

	/**
	 * The type code prepareForLoad takes to make this class again: 0 for a plain bubble.
	 */
	public byte getTypeForSaving()
	{
		// Subclasses return their own code; a value that prepareForLoad doesn't list reloads as a
		// plain bubble.
		return 0;
	}

	/**
	 * Sets the image once the loaded bubble is in its group.
	 */
	public void postLoadSetImageName()
	{
		setImage(getImageName(bubbleColor, isSmallerBubble));
		// Sizes are not saved, so they are measured again from the restored image.
		unscaledWidth = (int) getWidth();
		unscaledHeight = (int) getHeight();
	}

	public void initWithStateLoader(OrderedStateLoader loader) throws StateSaverException
	{
		// The read order must match saveState exactly.
		row = loader.readInt();
		column = loader.readInt();
		bubbleColor = loader.readInt();
		isSmallerBubble = loader.readBoolean();
	}

	public void saveState(OrderedStateSaver saver)
	{
		saver.write(row);
		saver.write(column);
		saver.write(bubbleColor);
		saver.write(isSmallerBubble);
	}
}
