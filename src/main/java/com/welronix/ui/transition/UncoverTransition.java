/*
 * Slides the outgoing scene off the screen to uncover the incoming scene beneath it. Each render
 * shifts the outgoing scene by the elapsed fraction of its width or height, in the direction
 * chosen at construction. It then draws the incoming scene first and the outgoing one on top. Both
 * scenes keep updating, and once done, isDone puts the outgoing scene back at the origin.
 */
package com.welronix.ui.transition;

import com.welronix.ui.Scene;

import javax.microedition.khronos.opengles.GL10;

public class UncoverTransition extends Transition {
	public static final int LEFT = 0x2;
	public static final int RIGHT = 0x3;
	public static final int DOWN = 0x1;
	public static final int UP = 0x0;
	int direction;

	private boolean finished;

	public UncoverTransition(float duration, boolean renderOut, int direction) {
		super(duration);
		this.direction = direction;
	}

	private void finish() {
		outScene.setPosition(0, 0);

	}

	/**
	 * Tests bit 0x2, so LEFT (2) and RIGHT (3) count as horizontal, while UP (0) and DOWN (1)
	 * count as vertical.
	 */
	private static final boolean isHorizontal(int direction) {
		if ((direction & LEFT) == LEFT) {
			return true;
		}
		return false;
	}

	/**
	 * Whether the transition has finished
	 */
	@Override
	public boolean isDone() {
		if (done && !finished) {
			finish();
		}

		return done;
	}

	@Override
	public void render(GL10 gl) {

		double percentage = (elapsed / duration);

		int x, y;
		if (isHorizontal(direction)) {
			// With elapsed 0.5, duration 1 and width 480, x is 240.
			x = (int) (percentage * (double) outScene.getWidth());
			y = 0;
		} else {
			y = (int) (percentage * (double) outScene.getHeight());
			x = 0;
		}

		// Even codes (UP, LEFT) move the scene by negative offsets and odd codes (DOWN, RIGHT) by
		// positive ones, so LEFT at x 240 gives position (-240, 0).
		if ((direction % 2) == 0) {
			outScene.setPosition(-x, -y);
		} else {
			outScene.setPosition(x, y);
		}

		inScene.render(gl);
		if (!finished)
			outScene.render(gl);

	}

	@Override
	public void setInScene(Scene scene) {
		inScene = scene;
	}

	@Override
	public void setOutScene(Scene scene) {
		outScene = scene;
	}

	@Override
	public boolean shouldUpdateInScene() {
		return true;
	}

	@Override
	public boolean shouldUpdateOutScene() {
		return true;
	}

}
