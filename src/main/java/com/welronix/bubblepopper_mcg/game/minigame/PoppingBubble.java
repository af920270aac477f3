/*
 * A falling bubble for the popping mini-game, with three difficulties (0, 1, 2) that set its
 * image, fall time and point value. Once spawned, animateDown moves it down the screen while it
 * wobbles in scale. If it reaches the bottom it reports a miss to the enclosing PoppingGame and
 * removes itself. A touch reports its points and plays the pop frames instead. Its saved state is
 * x, y and difficulty, and postLoadSetImageName restarts the fall and wobble once the restored
 * bubble is back in the tree.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.bubblepopper_mcg.game.Bubble;
import com.welronix.bubblepopper_mcg.game.action.AtlasSpriteAnimation;
import com.welronix.bubblepopper_mcg.game.action.BubbleScaleAction;
import com.welronix.system.layout.Layout;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.ordered.OrderedStateLoader;
import com.welronix.system.saving.ordered.OrderedStateSaver;
import com.welronix.ui.Node;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.AtlasSpriteGroup;

public class PoppingBubble extends Bubble {
	public static final byte LOAD_TYPE = 8;

	private int difficulty;
	/**
	 * Indexed by difficulty, so difficulty must stay within 0..2 or touchDown throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] pointValues = new int[] {25, 55, 110};
	
	protected PoppingBubble(int difficulty, AtlasSpriteGroup parent) {
		// Difficulty 0 gets the large image, 1 the medium one, and any other value the small one.
		super(difficulty == 0 ? "basic_bubble_large.png" : difficulty == 1 ? "basic_bubble.png" : "basic_bubble_small.png", false, parent);
		this.difficulty = difficulty;
	}

	/**
	 * Leaves difficulty at 0 until initWithStateLoader reads the saved value.
	 */
	public PoppingBubble() {
		// used for loading
	}

	/**
	 * Walks up the ancestors to the nearest PoppingGame, returning null if none is found, for
	 * example once the bubble has been removed.
	 */
	private PoppingGame getMiniGame() {
		Node parent = getParentNode();
		while (parent != null && !(parent instanceof PoppingGame)) {
			parent = parent.getParentNode();
		}
		return (PoppingGame)parent;
	}
	
	@Override
	public void animateOut(float delay, float totalDelay) {
		// The position is read before cancelAllActions stops the fall and wobble, then set again
		// so the pop frames play where the bubble had got to.
		int x = getX();
		int y = getY();
		cancelAllActions();
		setPosition(x, y);
		float animationDelay = 0.4f;
		addAction(new AtlasSpriteAnimation(0.1f, this, POP_FRAMES));
		// Removal comes 0.4 seconds after the frames start, running in parallel with the
		// 0.1-second-per-frame animation.
		addAction(new SequenceAction(new WaitAction(animationDelay), new CommonAction.RemoveFromParentAction(this)));
	}

	public void animateDown(final int displayHeight, float speedMultiplier) {
		// Lower difficulty falls slower; for example, difficulty 1 with speedMultiplier 0.5 gives
		// 2 × 0.5 = 1 second.
		float duration = difficulty == 0 ? 4f : difficulty == 1 ? 2f : 1.25f;
		duration *= speedMultiplier;
		tempPoint.set(getX(), getY() + displayHeight);
		addAction(new SequenceAction(new MoveAction(duration, this, tempPoint),
				new CallFunctionAction(new Runnable() {
					public void run() {
						// If the bubble has already left a PoppingGame's tree, no miss is reported
						// and it is not removed again.
						if (getMiniGame() != null) {
							getMiniGame().bubbleMissed();
							removeFromParent();
						}
					}
				})));
		// Five equal fifths of the fall time take the scale through 1.0, 1.1, 0.9, 1.1, 0.9 and
		// back to 1.0, so the wobble ends at normal size just as the fall ends.
		addAction(new SequenceAction(
				new BubbleScaleAction(this, 1.0f, 1.1f, duration/5, false),
				new BubbleScaleAction(this, 1.1f, 0.9f, duration/5, false),
				new BubbleScaleAction(this, 0.9f, 1.1f, duration/5, false),
				new BubbleScaleAction(this, 1.1f, 0.9f, duration/5, false),
				new BubbleScaleAction(this, 0.9f, 1.0f, duration/5, false)
				));
	}

	@Override
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		getMiniGame().bubblePopped(pointValues[difficulty]);
		// Disabled so the game's touch scan skips this bubble while its pop frames play.
		setInteractionEnabled(false);
		animateOut(1, 0);
		return true;
	}

	@Override
	public void initWithStateLoader(OrderedStateLoader loader) throws StateSaverException {
		// Java evaluates arguments left to right, so the read order is x, y, then difficulty,
		// matching saveState.
		setPosition(loader.readInt(), loader.readInt());
		difficulty = loader.readInt();
	}

	@Override
	public void saveState(OrderedStateSaver saver) {
		saver.write(getX());
		saver.write(getY());
		saver.write(difficulty);
	}
	
	@Override
	public void postLoadSetImageName() {
		// Only done when attached, because getMiniGame() supplies the fall distance.
		if (getParentNode() != null) {
			setImage(difficulty == 0 ? "basic_bubble_large.png" : difficulty == 1 ? "basic_bubble.png" : "basic_bubble_small.png");
			// The multiplier comes from the same layout entry that PoppingGame reads into
			// timeMult.
			float speedMultiplier = Layout.getDefaultProperties().getChildDictionary("app.game.Catch", false).getFloat("verticalTimeMult");
			float duration = difficulty == 0 ? 4f : difficulty == 1 ? 2f : 1.25f;
			duration *= speedMultiplier;
			// The restored bubble falls the full game height from its saved position, over the
			// full duration for its difficulty.
			tempPoint.set(getX(), getY() + getMiniGame().getHeight());
			addAction(new SequenceAction(new MoveAction(duration, this, tempPoint),
					new CallFunctionAction(new Runnable() {
						public void run() {
							if (getMiniGame() != null) {
								getMiniGame().bubbleMissed();
								removeFromParent();
							}
						}
					})));
			addAction(new SequenceAction(
					new BubbleScaleAction(this, 1.0f, 1.1f, duration/5, false),
					new BubbleScaleAction(this, 1.1f, 0.9f, duration/5, false),
					new BubbleScaleAction(this, 0.9f, 1.1f, duration/5, false),
					new BubbleScaleAction(this, 1.1f, 0.9f, duration/5, false),
					new BubbleScaleAction(this, 0.9f, 1.0f, duration/5, false)
					));
		}
	}

}
