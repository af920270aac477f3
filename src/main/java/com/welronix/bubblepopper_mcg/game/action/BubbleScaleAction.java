/*
 * Scales a bubble sprite along one axis only. The other axis stays at the scale the sprite had
 * when the action was built. Control row 0 drives x and row 1 drives y, and update applies both
 * values together.
 */
package com.welronix.bubblepopper_mcg.game.action;

import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.node.AtlasSprite;

public class BubbleScaleAction extends BezierAction {
	AtlasSprite bubble;
	
	public BubbleScaleAction(AtlasSprite bubbleSprite, float scaleFrom, float scaleTo, float duration, boolean vertical) {
		super(duration, getControlPoints(bubbleSprite, scaleFrom, scaleTo, vertical));
		bubble = bubbleSprite;
	}
	
	public BubbleScaleAction(BubbleScaleAction from) {
		super(from);
		bubble = from.bubble;
	}
	
	@Override
	protected void update(float[] values) {
		// Once the sprite has been detached from its parent, updates are skipped.
		if(bubble.getParentNode() != null) {
			bubble.setScale(values[0], values[1]);
		}
	}
	
	private static float[][] getControlPoints(AtlasSprite bubbleSprite, float scaleFrom, float scaleTo, boolean vertical) {
		float[][] controlPoints = new float[2][2];
		
		// For example, with vertical true, a current scaleX of 1, and a scale from 0.5 to 1.2, the
		// rows become {1,1} for x and {0.5,1.2} for y.
		controlPoints[0][0] = vertical? bubbleSprite.getScaleX() : scaleFrom;
		controlPoints[1][0] = vertical? scaleFrom : bubbleSprite.getScaleY();
		
		controlPoints[0][1] = vertical? bubbleSprite.getScaleX() : scaleTo;
		controlPoints[1][1] = vertical? scaleTo : bubbleSprite.getScaleY();
		
		return controlPoints;
	}

	@Override
	public Action deepCopy() {
		return new BubbleScaleAction(this);
	}

}
