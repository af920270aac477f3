/*
 * Provides a bubble for the matching mini-game that slides across the width of its enclosing
 * MatchingGame while wobbling in scale, and removes itself when the slide ends. Once it has
 * covered widthForMiss it calls bubbleMissed on the game. Its color index picks its image. Saving
 * writes position, color and widthForMiss, and postLoadSetImageName rebuilds the motion after
 * loading. animate needs the bubble already attached under a MatchingGame, because it reads the
 * game's width.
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

public class MatchingBubble extends Bubble {

	public static final byte LOAD_TYPE = 10;
	
	private int widthForMiss;
	private int matchingColor;
	
	public MatchingBubble() {}
	
	protected MatchingBubble(int matchingColor, AtlasSpriteGroup frames) {
		super(getFileNameFromColor(matchingColor), false, frames);
		this.matchingColor = matchingColor;
		setInteractionEnabled(false);
	}
	
	private static String getFileNameFromColor(int matchingColor) {
		// Colors 0 to 4 each map to one IMAGE_NAMES entry, and any other value yields null.
		return (matchingColor == 0 ? IMAGE_NAMES[3] : 
			matchingColor == 1 ? IMAGE_NAMES[0] :
				matchingColor == 2 ? IMAGE_NAMES[1] : 
					matchingColor == 3 ? IMAGE_NAMES[5] :
						matchingColor == 4 ? IMAGE_NAMES[2] : 
							null);
	}
	
	/**
	 * Walks up the parent chain to the nearest MatchingGame, returning null once the bubble is
	 * detached.
	 */
	private MatchingGame getMiniGame() {
		Node p = getParentNode();
		while (p != null && !(p instanceof MatchingGame))
			p = p.getParentNode();
		return (MatchingGame)p;
	}
	
	@Override
	public void animateOut(float delay, float spacing) {
		// Reads the position before cancelling the slide so the pop plays where the bubble
		// stopped.
		int x = getX();
		int y = getY();
		cancelAllActions();
		setPosition(x, y);
		
		float animationDuration = 0.4f;
		addAction(new AtlasSpriteAnimation(0.1f, this, POP_FRAMES));
		// The bubble is removed 0.4 seconds after the pop starts.
		addAction(new SequenceAction(new WaitAction(animationDuration), new CommonAction.RemoveFromParentAction(this)));
	}
	
	/**
	 * Animates the MatchingBubble to move from its starting position across the width of the MatchingGame,
	 * reporting it to the MatchingGame as missed once it has travelled widthForMiss
	 * @param widthForMiss - distance the bubble travels before the mini-game is told it was missed
	 * @param horizontalTimeMult - a multiplier on the time it takes for this bubble to go across the screen
	 */
	public void animate(int widthForMiss, float horizontalTimeMult) {
		this.widthForMiss = widthForMiss;
		float totalTime = 3.0f * horizontalTimeMult;
		// The miss time is the same fraction of the slide time as widthForMiss is of the game
		// width. For example, with widthForMiss 300, a width of 600 and a multiplier of 1, the
		// slide takes 3 s and the miss fires at 1.5 s.
		float timeForMiss = (((float)widthForMiss/getMiniGame().getWidth()) * totalTime);
		tempPoint.set(getX() + getMiniGame().getWidth(), getY());
		addAction(new SequenceAction(new MoveAction(totalTime, this, tempPoint), new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				// The null check makes a bubble that has already left the game skip the removal.
				if (getMiniGame() != null)
					removeFromParent();
			}
		})));
		addAction(new SequenceAction(new WaitAction(timeForMiss), new CallFunctionAction(new Runnable() {
			@Override
			public void run() {
				if (getMiniGame() != null)
					getMiniGame().bubbleMissed(MatchingBubble.this);
			}
		})));
		// The five wobble steps each last a fifth of the slide, so the scale returns to 1.0 as the
		// slide ends.
		addAction(new SequenceAction(new BubbleScaleAction(this, 1.0F, 1.1F, totalTime/5, true), 
				new BubbleScaleAction(this, 1.1F, 0.9F, totalTime/5, true), 
				new BubbleScaleAction(this, 0.9F, 1.1F, totalTime/5, true),
				new BubbleScaleAction(this, 1.1F, 0.9F, totalTime/5, true),
				new BubbleScaleAction(this, 0.9F, 1.0F, totalTime/5, true)));
	}
	
	public int getMatchingColor() {
		return matchingColor;
	}
	
	@Override
	public void initWithStateLoader(OrderedStateLoader loader)
			throws StateSaverException {
		// Java evaluates arguments left to right, so x is read before y, matching the write order
		// in saveState.
		setPosition(loader.readInt(), loader.readInt());
		matchingColor = loader.readInt();
		widthForMiss = loader.readInt();
	}

	@Override
	public void saveState(OrderedStateSaver saver) {
		saver.write(getX());
		saver.write(getY());
		saver.write(matchingColor);
		saver.write(widthForMiss);
	}
		
	@Override
	public void postLoadSetImageName() {
		if (getParentNode() != null) {
			setImage(getFileNameFromColor(matchingColor));
			// The time multiplier is not saved, so it is reread from the layout properties for the
			// Match game.
			float horizontalTimeMult = Layout.getDefaultProperties().getChildDictionary("app.game.Match", false).getFloat("horizontalTimeMult");
			float totalTime = 3.0f * horizontalTimeMult;
			// The remaining wait treats the current x as distance already covered. For example,
			// with x 150, widthForMiss 300, a width of 600 and 3 s, the wait is 0.75 s.
			float timeForMiss = ((((float)widthForMiss - getX())/getMiniGame().getWidth()) * totalTime);
			tempPoint.set(getX() + getMiniGame().getWidth(), getY());
			addAction(new SequenceAction(new MoveAction(totalTime, this, tempPoint), new CallFunctionAction(new Runnable() {
				@Override
				public void run() {
					if (getMiniGame() != null)
						removeFromParent();
				}
			})));
			// A negative wait means the miss point was already passed, so no second miss report is
			// scheduled.
			if (timeForMiss >= 0)
				addAction(new SequenceAction(new WaitAction(timeForMiss), new CallFunctionAction(new Runnable() {
					@Override
					public void run() {
						if (getMiniGame() != null)
							getMiniGame().bubbleMissed(MatchingBubble.this);
					}
				})));
			addAction(new SequenceAction(new BubbleScaleAction(this, 1.0F, 1.1F, totalTime/5, true), 
					new BubbleScaleAction(this, 1.1F, 0.9F, totalTime/5, true), 
					new BubbleScaleAction(this, 0.9F, 1.1F, totalTime/5, true),
					new BubbleScaleAction(this, 1.1F, 0.9F, totalTime/5, true),
					new BubbleScaleAction(this, 0.9F, 1.0F, totalTime/5, true)));
		}
	}
}
