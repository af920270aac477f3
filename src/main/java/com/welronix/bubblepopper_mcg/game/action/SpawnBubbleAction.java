/*
 * Releases 60 small sprites over the action's length. They are scattered along a line through the
 * center, across the given width when vertical and across the height otherwise. The control row
 * {0,1} makes values[0] a progress fraction, and bubblesSpawned records how many sprites have
 * already been released so each update adds only the shortfall. Each sprite moves between a point
 * three quarters of the way toward a screen edge and that edge, then removes itself. Successive
 * sprites alternate between the positive and negative edges.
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
import com.welronix.ui.node.AtlasSprite;
import com.welronix.util.Point;

public class SpawnBubbleAction extends BezierAction {
	private static final int BUBBLES_TO_SPAWN = 60;
	private static final float BUBBLE_MOVE_TIME = 0.25f;
	
	/**
	 * These points are static, so they are shared by every instance and overwritten for each new
	 * bubble.
	 */
	private static Point tempPoint = new Point.Int(0, 0);
	private static Point tempPoint2 = new Point.Int(0, 0);
	
	private BubbleSpriteGroup group;
	private float centerX, centerY;
	private float width, height;
	private boolean vertical;
	
	private boolean bubblesGoPositiveVelocity;
	
	private int bubblesSpawned;
	
	public SpawnBubbleAction(BubbleSpriteGroup group, float length, float centerX, float centerY, float width, float height, boolean vertical) {
		super(length, new float[][] {{0, 1}});
		this.group = group;
		this.centerX = centerX;
		this.centerY = centerY;
		this.width = width;
		this.height = height;
		this.vertical = vertical;
		this.bubblesGoPositiveVelocity = true;
		this.bubblesSpawned = 0;
	}
	
	/**
	 * The copy carries over the spawn count and the next direction, so it continues from the same
	 * state.
	 */
	public SpawnBubbleAction(SpawnBubbleAction from)
	{
		super(from);
		group = from.group;
		centerX = from.centerX;
		centerY = from.centerY;
		width = from.width;
		height = from.height;
		vertical = from.vertical;
		bubblesGoPositiveVelocity = from.bubblesGoPositiveVelocity;
		bubblesSpawned = from.bubblesSpawned;
	}

	@Override
	protected void update(float[] values) {
		float percentDone = values[0];
		// For example, at progress 0.5 the total due is 30. If 22 are already out, 8 spawn in this
		// update. At progress 1 all 60 are due.
		int bubblesTotal = (int)(BUBBLES_TO_SPAWN * percentDone);
		
		if (bubblesTotal > bubblesSpawned) {
			int bubblesToSpawn = bubblesTotal - bubblesSpawned;
			bubblesSpawned = bubblesTotal;
			
			for (int i=0;i<bubblesToSpawn;i++) {
				AtlasSprite bubble = new AtlasSprite("powerup_directional_bit.png", group);
				bubble.setAnchorPoint(0.5f, 0.5f);
				bubble.setPosition(centerX, centerY);
				
				if (vertical) {
					// The random offset keeps x within half the width on either side of centerX.
					bubble.setX(centerX + (ABPApp.rand.nextFloat() - 0.5f) * width);
					tempPoint.set(bubble.getX(), bubblesGoPositiveVelocity ? Director.screenSize.height : 0);
					// For example, with a screen height of 800 and a bubble at y 200 heading
					// positive, tempPoint2 has y 200+600*3/4=650 and tempPoint has y 800. Heading
					// negative, the values are 50 and 0.
					tempPoint2.set(bubble.getX(), bubble.getY() + (bubblesGoPositiveVelocity ? (Director.screenSize.height - bubble.getY()) * 3/4 : -bubble.getY() * 3/4));
				}
				else {
					bubble.setY(centerY + (ABPApp.rand.nextFloat() - 0.5f) * height);
					tempPoint.set(bubblesGoPositiveVelocity ? Director.screenSize.width : 0, bubble.getY());
					tempPoint2.set(bubble.getX() + (bubblesGoPositiveVelocity ? (Director.screenSize.width - bubble.getX()) * 3/4 : -bubble.getX() * 3/4), bubble.getY());
				}
				// The scale ranges from 0.2 (random value 0) up to just under 1.0.
				float scale = (ABPApp.rand.nextFloat() + 0.25f) / 1.25f;
				bubble.setScale(scale, scale);
				bubble.addAction(new SequenceAction(
					new MoveAction(BUBBLE_MOVE_TIME, bubble, tempPoint2, tempPoint, false), new CommonAction.RemoveFromParentAction(bubble)));
				
				// The direction flips per bubble and persists across updates, so bubbles alternate
				// sides even between calls.
				bubblesGoPositiveVelocity = !bubblesGoPositiveVelocity;
			}
			
		}
		
	}

	@Override
	public Action deepCopy() {
		return new SpawnBubbleAction(this);
	}

}
