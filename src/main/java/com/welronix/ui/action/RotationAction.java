/*
 * Sets a Rotatable's rotation to the value of a one-row Bezier curve at each step. The simple
 * constructor animates from 0 to finalAngle.
 */
package com.welronix.ui.action;

import com.welronix.ui.interfaces.Rotatable;

public class RotationAction extends BezierAction
{
	private Rotatable sprite;
	public RotationAction(Rotatable sprite, float finalAngle, float duration)
	{
		super(duration,new float[][]{{0f,finalAngle}});
		this.sprite = sprite;
	}
	
	public RotationAction(Rotatable sprite, float[][] controlPoints, float duration)
	{
		super(duration,controlPoints);
		this.sprite = sprite;
	}
	
	@Override
	public Action deepCopy()
	{
		// The copy is built on this action's own controlPoints array.
		return new RotationAction(sprite, controlPoints, getDuration());
	}

	@Override
	protected void update(float[] values)
	{
		sprite.setRotation(values[0]);
	}
}
