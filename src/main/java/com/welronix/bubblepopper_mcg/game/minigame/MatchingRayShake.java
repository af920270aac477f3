/*
 * Shakes one band vertically as a timed action. At 15, 30, 50, 70 and 85 percent of the duration
 * it moves the band to +2, -2, +2, -2 and +2 pixels from rest, tracking the net displacement in
 * currentOffset. Finishing, cancelling or rewinding moves the band back by that offset.
 */
package com.welronix.bubblepopper_mcg.game.minigame;

import com.welronix.ui.action.Action;

public class MatchingRayShake extends Action{
	private MatchingRay ray;
	private float duration;
	private float elapsed;
	private int color;
	private int currentOffset;
	private boolean[] stagesComplete;
	
	public MatchingRayShake(MatchingRay ray, int color, float duration) {
		this.duration = duration;
		elapsed = 0;
		currentOffset = 0;
		this.color = color;
		this.ray = ray;
		stagesComplete = new boolean[] {false,false,false,false,false};
	}
	
	@Override
	public void cancel() {
		ray.updatePosition(color, -currentOffset);
	}

	@Override
	public Action deepCopy() {
		// The copy starts fresh, with zero elapsed time and no stages done.
		return new MatchingRayShake(ray, color, duration);
	}

	@Override
	public float getDuration() {
		return duration;
	}

	@Override
	public float getElapsed() {
		return elapsed;
	}

	@Override
	public void rewind() {
		ray.updatePosition(color, -currentOffset);
		elapsed = 0;
		isDone = false;
		stagesComplete = new boolean[] {false,false,false,false,false};
	}

	@Override
	public void update(float dt) {
		if (!isDone) {
			elapsed+=dt;
			if (elapsed>=duration) {
				elapsed = duration;
				isDone = true;
			}
			if (isDone){
				ray.updatePosition(color, -currentOffset);	
			} else if (elapsed/duration >= 0.15f && !stagesComplete[0]){
				stagesComplete[0] = true;
				ray.updatePosition(color, 2);
				currentOffset = 2;
			} else if (elapsed/duration >= 0.3f && !stagesComplete[1]){
				stagesComplete[1] = true;
				// A step of 4 swings the band from +2 to -2 in one move; currentOffset records the
				// resulting position, not the step.
				ray.updatePosition(color, -4);
				currentOffset = -2;
			} else if (elapsed/duration >= 0.5f && !stagesComplete[2]){
				stagesComplete[2] = true;
				ray.updatePosition(color, 4);
				currentOffset = 2;
			} else if (elapsed/duration >= 0.7f && !stagesComplete[3]){
				stagesComplete[3] = true;
				ray.updatePosition(color, -4);
				currentOffset = -2;
			} else if (elapsed/duration >= 0.85f && !stagesComplete[4]){
				stagesComplete[4] = true;
				ray.updatePosition(color, 4);
				currentOffset = 2;
			}
		}
	}
	
}
