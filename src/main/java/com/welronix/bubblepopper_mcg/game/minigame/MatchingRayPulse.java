/*
 * Animates one band's opacity through a single-channel BezierAction that runs from startOpacity to
 * endOpacity, passing each updated value to updateOpacity as the master opacity. A copy shares the
 * same ray and color.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.ui.action.Action;
import com.welronix.ui.action.BezierAction;

public class MatchingRayPulse extends BezierAction {
	private MatchingRay ray;
	private int color;
	
	public MatchingRayPulse(MatchingRay _ray, float duration, float startOpacity, float endOpacity, int color) {
		super(duration, new float[][] {{startOpacity, endOpacity}});
		this.ray = _ray;
		this.color = color;
	}

	public MatchingRayPulse(MatchingRayPulse action) {
		super(action);
		ray = action.ray;
		color = action.color;
	}

	@Override
	protected void update(float[] x) {
		ray.updateOpacity(color, x[0]);
	}

	@Override
	public Action deepCopy() {
		return new MatchingRayPulse(this);
	}
}
