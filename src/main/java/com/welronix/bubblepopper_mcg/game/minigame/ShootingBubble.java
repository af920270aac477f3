/*
 * A bubble that crosses the shooting mini-game horizontally. It ignores touches and is popped by
 * calling pop. Difficulty sets its image, crossing time and point value. animate moves it one full
 * game width left or right with a scale wobble, and on arrival it reports itself missed to the
 * enclosing ShootingGame and removes itself. It saves x, y, difficulty and direction, and
 * postLoadSetImageName restarts the crossing in the saved direction.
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
import com.welronix.ui.node.AtlasSpriteGroup;

public class ShootingBubble extends Bubble {
	public static final byte LOAD_TYPE = 9;

	private int difficulty;
	/**
	 * Indexed by difficulty, so difficulty must stay within 0..2 or pop throws.
	 */
	private static final int[] pointValues = new int[] {50, 90, 200};

	/**
	 * Kept so a restored bubble resumes crossing in the same direction.
	 */
	private boolean goingLeft;
	
	protected ShootingBubble(int difficulty, AtlasSpriteGroup parent) {
		super(difficulty == 0 ? "basic_bubble_large.png" : difficulty == 1 ? "basic_bubble.png" : "basic_bubble_small.png", false, parent);
		this.difficulty = difficulty;
		// Touches never reach this bubble directly; it is popped only through pop().
		setInteractionEnabled(false);
	}

	public ShootingBubble() {
		// used for loading
	}

	/**
	 * Returns null when no ancestor is a ShootingGame.
	 */
	private ShootingGame getMiniGame() {
		Node parent = getParentNode();
		while (parent != null && !(parent instanceof ShootingGame)) {
			parent = parent.getParentNode();
		}
		return (ShootingGame)parent;
	}
	
	@Override
	public void animateOut(float delay, float totalDelay) {
		int x = getX();
		int y = getY();
		cancelAllActions();
		setPosition(x, y);
		float animationDelay = 0.4f;
		addAction(new AtlasSpriteAnimation(0.1f, this, POP_FRAMES));
		addAction(new SequenceAction(new WaitAction(animationDelay), new CommonAction.RemoveFromParentAction(this)));
	}

	public void animate(boolean goingLeft, float speedMultiplier) {
		this.goingLeft = goingLeft;
		// For example, difficulty 2 with multiplier 1.2 gives 2.25 × 1.2 = 2.7 seconds.
		float duration = difficulty == 0 ? 4f : difficulty == 1 ? 3.25f : 2.25f;
		duration *= speedMultiplier;
		// The bubble must already sit under a ShootingGame, because getMiniGame() is dereferenced
		// here to get the travel width.
		tempPoint.set(getX() + getMiniGame().getWidth() * (goingLeft ? -1 : 1), getY());
		addAction(new SequenceAction(new MoveAction(duration, this, tempPoint),
				new CallFunctionAction(new Runnable() {
					public void run() {
						if (getMiniGame() != null) {
							// The bubble passes itself so the game knows which one got away.
							getMiniGame().bubbleMissed(ShootingBubble.this);
							removeFromParent();
						}
					}
				})));
		addAction(new SequenceAction(
				new BubbleScaleAction(this, 1.0f, 1.1f, duration/5, true),
				new BubbleScaleAction(this, 1.1f, 0.9f, duration/5, true),
				new BubbleScaleAction(this, 0.9f, 1.1f, duration/5, true),
				new BubbleScaleAction(this, 1.1f, 0.9f, duration/5, true),
				new BubbleScaleAction(this, 0.9f, 1.0f, duration/5, true)
				));
	}

	/**
	 * Reports points before animateOut cancels the crossing, so a popped bubble never also reports
	 * a miss.
	 */
	public void pop() {
		getMiniGame().bubblePopped(pointValues[difficulty]);
		animateOut(1, 0);
	}

	@Override
	public void initWithStateLoader(OrderedStateLoader loader) throws StateSaverException {
		// The read order x, y, difficulty, goingLeft must match saveState.
		setPosition(loader.readInt(), loader.readInt());
		difficulty = loader.readInt();
		goingLeft = loader.readBoolean();
	}

	@Override
	public void saveState(OrderedStateSaver saver) {
		saver.write(getX());
		saver.write(getY());
		saver.write(difficulty);
		saver.write(goingLeft);
	}
	
	@Override
	public void postLoadSetImageName() {
		if (getParentNode() != null) {
			// The multiplier comes from the "app.game.Shoot" layout entry.
			float speedMultiplier = Layout.getDefaultProperties().getChildDictionary("app.game.Shoot", false).getFloat("horizontalTimeMult");
			setImage(difficulty == 0 ? "basic_bubble_large.png" : difficulty == 1 ? "basic_bubble.png" : "basic_bubble_small.png");
			float duration = difficulty == 0 ? 4f : difficulty == 1 ? 3.25f : 2.25f;
			duration *= speedMultiplier;
			tempPoint.set(getX() + getMiniGame().getWidth() * (goingLeft ? -1 : 1), getY());
			addAction(new SequenceAction(new MoveAction(duration, this, tempPoint),
					new CallFunctionAction(new Runnable() {
						public void run() {
							if (getMiniGame() != null) {
								getMiniGame().bubbleMissed(ShootingBubble.this);
								removeFromParent();
							}
						}
					})));
			addAction(new SequenceAction(
					new BubbleScaleAction(this, 1.0f, 1.1f, duration/5, true),
					new BubbleScaleAction(this, 1.1f, 0.9f, duration/5, true),
					new BubbleScaleAction(this, 0.9f, 1.1f, duration/5, true),
					new BubbleScaleAction(this, 1.1f, 0.9f, duration/5, true),
					new BubbleScaleAction(this, 0.9f, 1.0f, duration/5, true)
					));
		}
	}

}
