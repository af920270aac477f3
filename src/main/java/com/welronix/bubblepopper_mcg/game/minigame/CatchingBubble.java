/*
 * Runs a falling bubble in the catching minigame. Its difficulty, from 0 to 2, picks its image,
 * its fall speed and its points. animateDown drops it while its scale wobbles, and if the fall
 * ends uncaught it reports a miss to the enclosing CatchingGame and detaches itself. caughtBubble
 * awards points and pops it. Only position and difficulty are saved, and after loading the game
 * must attach it before postLoadSetImageName restarts its fall.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.action.AtlasSpriteAnimation;
import com.welronix.bubblepopper_mcg.game.action.BubbleScaleAction;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.AtlasSpriteGroup;

public class CatchingBubble extends Bubble
{
	public static final byte LOAD_TYPE = 7;

	/**
	 * Points indexed by difficulty: large 30, medium 80, small 150, so a difficulty outside 0-2
	 * has no entry here.
	 */
	private static final int[] pointValues = new int[] { 30, 80, 150 };

	private int difficulty;

	// only difficulty 0-2
	protected CatchingBubble(final int difficulty, AtlasSpriteGroup bubblesGroup)
	{
		// Difficulty 0 uses the large image, 1 the normal one, and any other value the small one.
		super(difficulty == 0 ? "basic_bubble_large.png" : (difficulty == 1 ? "basic_bubble.png" : "basic_bubble_small.png"), false,
				bubblesGroup);
		this.difficulty = difficulty;

		// The bubble is not tapped; catches are found by CatchingGame's overlap test in
		// updateTimer.
		setInteractionEnabled(false);
	}

	/**
	 * Leaves difficulty at 0 until initWithStateLoader reads the saved value.
	 */
	public CatchingBubble()
	{
	}

	/**
	 * Walks up the parent chain and returns null once the bubble has no CatchingGame ancestor, for
	 * example after removeFromParent.
	 */
	private CatchingGame getMiniGame()
	{
		Node p = getParentNode();
		while (p != null && !(p instanceof CatchingGame))
			p = p.getParentNode();
		return (CatchingGame) p;
	}

	public void animateOut(float t1, float t2)
	{
		// Position is read before cancelAllActions and set again after it, so the bubble pops
		// where it was in mid-fall.
		int cx = getX();
		int cy = getY();
		cancelAllActions();
		setPosition(cx, cy);

		float bubbleTime = 0.4f;

		addAction(new AtlasSpriteAnimation(0.1f, this, POP_FRAMES));

		// Removal waits 0.4 s so the pop frames, 0.1 s each, can play first.
		addAction(new SequenceAction(new WaitAction(bubbleTime), new CommonAction.RemoveFromParentAction(this)));
	}

	public void animateDown(int deadDistance, float timePerLayout)
	{
		// Fall time is 4, 2 or 1.25 times timePerLayout; with timePerLayout 1.0, difficulty 1
		// falls for 2 s, so smaller bubbles fall faster and score more.
		float timeForBubble = (difficulty == 0 ? 4f : (difficulty == 1 ? 2f : 1.25f)) * timePerLayout;

		tempPoint.set(getX(), getY() + deadDistance);
		addAction(new SequenceAction(new MoveAction(timeForBubble, this, tempPoint), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				// If the bubble is no longer under a CatchingGame, no miss is reported.
				if (getMiniGame() == null) return;
				getMiniGame().bubbleMissed(CatchingBubble.this);
				CatchingBubble.this.removeFromParent();
			}
		})));

		// Five scale steps of one fifth of the fall time each (1.0→1.1→0.9→1.1→0.9→1.0), so the
		// wobble ends at normal size just as the fall ends.
		addAction(new SequenceAction(new BubbleScaleAction(this, 1.00f, 1.10f, timeForBubble / 5, false), new BubbleScaleAction(
				this, 1.10f, 0.90f, timeForBubble / 5, false), new BubbleScaleAction(this, 0.90f, 1.10f, timeForBubble / 5, false),
				new BubbleScaleAction(this, 1.10f, 0.90f, timeForBubble / 5, false), new BubbleScaleAction(this, 0.90f, 1.00f,
						timeForBubble / 5, false)));
	}

	public void caughtBubble()
	{
		// The bubble must still be under a CatchingGame here, since the result of getMiniGame is
		// used without a null check.
		getMiniGame().bubblePopped(pointValues[difficulty]);
		animateOut(1.0f, 0);
	}

	public void initWithStateLoader(OrderedStateLoader loader) throws StateSaverException
	{
		// Java evaluates arguments left to right, so values are read as x, y, difficulty, the same
		// order saveState writes them.
		setPosition(loader.readInt(), loader.readInt());
		difficulty = loader.readInt();
	}

	public void saveState(OrderedStateSaver saver)
	{
		saver.write(getX());
		saver.write(getY());
		saver.write(difficulty);
	}

	public void postLoadSetImageName()
	{
		// The fall needs the game's height, so nothing is started until the bubble has been added
		// to a parent.
		if (getParentNode() == null) return;
		
		setImage(difficulty == 0 ? "basic_bubble_large.png" : (difficulty == 1 ? "basic_bubble.png" : "basic_bubble_small.png"));
		
		LayoutDictionary dictionary = Layout.getDefaultProperties().getChildDictionary("app.game.Catch", false);
		float timePerLayout = dictionary.getFloat("verticalTimeMult");
		
		float timeForBubble = (difficulty == 0 ? 4f : (difficulty == 1 ? 2f : 1.25f)) * timePerLayout;

		// The target is the restored y plus the full game height, the same distance a new bubble
		// falls from y 0.
		tempPoint.set(getX(), getY() + getMiniGame().getHeight());
		addAction(new SequenceAction(new MoveAction(timeForBubble, this, tempPoint), new CallFunctionAction(new Runnable()
		{
			public void run()
			{
				if (getMiniGame() == null) return;
				getMiniGame().bubbleMissed(CatchingBubble.this);
				CatchingBubble.this.removeFromParent();
			}
		})));

		addAction(new SequenceAction(new BubbleScaleAction(this, 1.00f, 1.10f, timeForBubble / 5, false), new BubbleScaleAction(
				this, 1.10f, 0.90f, timeForBubble / 5, false), new BubbleScaleAction(this, 0.90f, 1.10f, timeForBubble / 5, false),
				new BubbleScaleAction(this, 1.10f, 0.90f, timeForBubble / 5, false), new BubbleScaleAction(this, 0.90f, 1.00f,
						timeForBubble / 5, false)));
	}
}
