/*
 * Counts time toward a fixed duration and marks itself done once that duration is reached.
 */
package com.welronix.ui.action;

/**
 * WaitAction is used to pause for a specific duration of time without actually
 * changing anything.
 */
public class WaitAction extends Action {
	private float duration;
	private float elapsed;
	
	public WaitAction(float duration) {
		this.duration = duration;
	}
	
	public void cancel() {
		isDone = true;
	}

	public Action deepCopy() {
		return new WaitAction(duration);
	}

	public void finish() {
		isDone = true;
	}

	public float getDuration() {
		return duration;
	}

	public float getElapsed() {
		return elapsed;
	}

	/**
	 * Lets the same instance be reused with a new duration, starting from zero.
	 */
	public void reset(float duration) {
		this.duration = duration;
		rewind();
	}

	public void rewind() {
		elapsed = 0;
		isDone = false;
	}

	public void update(float timeDelta) {
		elapsed += timeDelta;
		// Because the test is >=, a zero duration completes on the first update, even when
		// timeDelta is 0.
		if (elapsed >= duration) {
			elapsed = duration;
			isDone = true;
		}
	}
}
