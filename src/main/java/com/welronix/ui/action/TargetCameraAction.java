/*
 * Animates a View3D's camera target along three Bezier curves, one per axis. prepareForFirstUpdate
 * writes the current target into each curve's first control point, so motion starts from wherever
 * the camera points. update then passes the three interpolated values, together with the relative
 * flag, to setCameraTarget.
 */
package com.welronix.ui.action;

import com.welronix.ui.View3D;

public class TargetCameraAction extends BezierAction {
	private View3D viewToAnimate;
	private boolean relative;

	public TargetCameraAction(View3D viewToAnimate, float x, float y, float z, boolean relative) {
		// A zero duration moves the target in one step.
		this(0.0f, viewToAnimate, x, y, z, relative);
	}

	public TargetCameraAction(float duration, View3D viewToAnimate, float x, float y, float z, boolean relative) {
		// Each row is one axis's curve; its leading 0 is overwritten with the current target
		// before the first update.
		this(duration, viewToAnimate, new float[][] { { 0, x }, { 0, y }, { 0, z } }, relative);
	}

	public TargetCameraAction(float duration, View3D viewToAnimate, float[][] controlPoints, boolean relative) {
		super(duration, controlPoints);
		this.viewToAnimate = viewToAnimate;
		this.relative = relative;
	}

	public TargetCameraAction(TargetCameraAction that) {
		super(that);
		this.viewToAnimate = that.viewToAnimate;
		this.relative = that.relative;
	}

	public Action deepCopy() {
		return new TargetCameraAction(this);
	}

	protected void prepareForFirstUpdate() {
		controlPoints[0][0] = viewToAnimate.getCameraTargetX();
		controlPoints[1][0] = viewToAnimate.getCameraTargetY();
		controlPoints[2][0] = viewToAnimate.getCameraTargetZ();
	}

	protected void update(float[] values) {
		viewToAnimate.setCameraTarget(values[0], values[1], values[2], relative);
	}
}
