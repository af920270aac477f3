/*
 * Scales a Scalable object along Bezier control points. In update, one value sets a uniform scale
 * and two values set x and y scale separately. The endScale constructor builds two rows that run
 * from the object's current x and y scale to the target; the current scale is read when the action
 * is constructed.
 */
package com.welronix.bubblepopper_mcg.game.action;

import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;
import com.welronix.ui.interfaces.Scalable;

public class ABPScaleAction extends BezierAction {
	private Scalable object;
	
	public ABPScaleAction(ABPScaleAction from) {
		super(from);
		
		object = from.object;
	}
	
	public ABPScaleAction(float time, Scalable theView, float[][] controlPoints) {
		super(time, controlPoints);
		object = theView;
	}
	
	public ABPScaleAction(float time, Scalable theView, float endScale) {
		this(time, theView, new float[][] {{theView.getScaleX(), endScale}, {theView.getScaleY(), endScale}});
	}
	
	protected void update(float[] values) {
		if (values.length == 1) {
			float scale = values[0];
			object.setScale(scale);
			
		} else if (values.length == 2) {
			float x = values[0];
			float y = values[1];
			object.setScale(x, y);
			
		}
	}
	
	public Action deepCopy() {
		return new ABPScaleAction(this);
	}
}
