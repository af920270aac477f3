/*
 * Releases up to 60 bubble sprites over the action's length, following a five-point progress
 * curve. Each bubble starts at a random x at y equal to the screen height, scaled to the current
 * progress, and moves to a random y. It may grow toward a random final scale, then waits and
 * removes itself, so its removal falls at about the end of the action.
 */
package com.welronix.bubblepopper_mcg.game.action;

import com.welronix.bubblepopper_mcg.ABPApp;
import com.welronix.bubblepopper_mcg.game.BubbleSpriteGroup;
import com.welronix.ui.Director;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.node.AtlasSprite;
import com.welronix.util.Point;

public class SpawnLevelEndBubblesAction extends BezierAction {
	private static final int BUBBLES_TO_SPAWN = 60;
	
	private static Point tempPoint = new Point.Int(0, 0);
	
	private BubbleSpriteGroup group;
	
	private int bubblesSpawned;
	
	public SpawnLevelEndBubblesAction(BubbleSpriteGroup group, float length) {
		super(length, new float[][] {{0, 0.1f, 0.5f, 0.75f, 1}});
		this.group = group;
		this.bubblesSpawned = 0;
	}
	
	public SpawnLevelEndBubblesAction(SpawnLevelEndBubblesAction from)
	{
		super(from);
		group = from.group;
		bubblesSpawned = from.bubblesSpawned;
	}

	@Override
	protected void update(float[] values) {
		float percentDone = values[0];
		// The 0.2 offset releases bubbles up front: the first update spawns (int)(0.2*60)=12 at
		// once. From about progress 0.8 the total would exceed 60, and the guard below stops
		// further spawning.
		int bubblesTotal = (int)((0.2f + percentDone) * BUBBLES_TO_SPAWN);
		
		if (bubblesTotal > bubblesSpawned && bubblesTotal <= BUBBLES_TO_SPAWN) {
			int bubblesToSpawn = bubblesTotal - bubblesSpawned;
			bubblesSpawned = bubblesTotal;
			for (int i=0;i<bubblesToSpawn;i++) {
				AtlasSprite bubble = new AtlasSprite("levelend_bubble.png", group);
				bubble.setAnchorPoint(0.5f, 0.5f);
				bubble.setPosition(ABPApp.rand.nextInt(Director.screenSize.width), Director.screenSize.height);
				bubble.setScale(percentDone, percentDone);
				tempPoint.set(bubble.getX(), ABPApp.rand.nextFloat() * Director.screenSize.height);
				float finalScale = ABPApp.rand.nextFloat() + 0.5f;
				
				// The move time is the time left in this action minus a random amount up to 0.25,
				// clamped at zero. For example, with a duration of 2, 0.5 elapsed, and a random
				// value of 0.2, the move time is 1.5-0.05=1.45.
				float actionTime = getDuration() - getElapsed() - ABPApp.rand.nextFloat()/4f;
				
				if (actionTime < 0) {
					actionTime = 0;
				}
				// A bubble grows only when its target scale is larger than its starting scale;
				// otherwise it keeps the progress scale.
				if (finalScale > percentDone) {
					bubble.addAction(new ABPScaleAction(actionTime, bubble, finalScale));
				}
				
				// The wait covers the gap between the move time and the time remaining, 0.05 in
				// the example above. This places each removal at the time remaining in this
				// action.
				float waitTime = getDuration() - getElapsed() - actionTime;
				bubble.addAction(new SequenceAction(new MoveAction(actionTime, bubble, tempPoint), new WaitAction(waitTime), new CommonAction.RemoveFromParentAction(bubble)));
			}
		}
		
	}

	@Override
	public Action deepCopy() {
		return new SpawnLevelEndBubblesAction(this);
	}

}
