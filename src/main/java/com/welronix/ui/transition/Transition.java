package com.welronix.ui.transition;

import com.welronix.ui.Scene;

import javax.microedition.khronos.opengles.GL10;

/**
 * Transitions are a way to change from one scene to another.
 * 
 */
public abstract class Transition {
	/**
	 * Time already elapsed
	 */
	protected float elapsed;
	/**
	 * Duration of transition
	 */
	protected float duration;
	/**
	 * The scene that was being seen
	 */
	protected Scene outScene;
	/**
	 * The scene that will be seen
	 */
	protected Scene inScene;
	/**
	 * If the transition is done
	 */
	protected boolean done;

	/**
	 * Creates a transition lasting the given duration.
	 * 
	 * @param duration the length of the transition
	 */
	public Transition(float duration) {
		this.duration = duration;
	}
	
	/**
	 * Gets the scene which will be shown after the transition.
	 * 
	 * @return the incoming scene
	 */
	public Scene getInScene() {
		return inScene;
	}

	/**
	 * Gets the scene which was shown before the transition.
	 * 
	 * @return the outgoing scene
	 */
	public Scene getOutScene() {
		return outScene;
	}

	/**
	 * Whether the transition is done rendering.
	 * 
	 * @return done
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * Renders the transition.
	 */
	public void render(GL10 gl) {
		// The first half, up to and including duration/2, shows the out scene and the second half
		// shows the in scene. shouldUpdateOutScene and shouldUpdateInScene use the same split, so
		// exactly one of them is true.
		if (elapsed <= duration / 2) {
			outScene.render(gl);
		} else {
			inScene.render(gl);
		}
	}

	public void setInScene(Scene scene) {
		inScene = scene;
	}

	public void setOutScene(Scene scene) {
		outScene = scene;
	}

	public boolean shouldUpdateInScene() {
		return elapsed > duration / 2;
	}

	public boolean shouldUpdateOutScene() {
		return elapsed <= duration / 2;
	}

	/**
	 * Advances the transition by the given interval.
	 * 
	 * @param interval the time passed since the last update
	 */
	public void update(float interval) {
		elapsed += interval;
		// Clamping keeps elapsed/duration at or below 1 for subclasses. done is set only once
		// elapsed passes duration; an update landing exactly on duration leaves it false until the
		// next update.
		if (elapsed > duration) {
			elapsed = duration;
			done = true;
		}
	}

}
