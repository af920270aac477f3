/*
 * Animates a View3D's camera along a Bezier path. Rows 0 to 2 are the camera location, and the
 * optional rows 3 to 5 are the camera target. prepareForFirstUpdate can take the start column from
 * the camera's current state. update applies each evaluated point either as spherical coordinates,
 * in orbit mode, or as a Cartesian location plus target.
 */
package com.welronix.ui.action;

import com.welronix.ui.View3D;

public class MoveCameraAction extends BezierAction {
    private boolean updateInitialValues;
    private boolean isOffset;
    private boolean isOrbit;
    private View3D viewToAnimate;

    public MoveCameraAction(float duration, View3D view, float x, float y, float z) {
        // The start column is a placeholder: updateInitialValues is set, so the first update
        // replaces it with the camera's location.
        this(duration, view, new float[][] { { 0f, x }, { 0f, y }, { 0f, z } }, true, false, false);
    }

    public MoveCameraAction(float duration, View3D view, float startX, float startY, float startZ, float stopX,
            float stopY, float stopZ) {
        // This form sets shouldRecalculateOrbit, so both points are interpreted by
        // setCameraLocationSpherical rather than setCameraLocation.
        this(duration, view, new float[][] { { startX, stopX }, { startY, stopY }, { startZ, stopZ } }, false, false,
                true);
    }

    public MoveCameraAction(float duration, View3D view, float[][] paths, boolean updateInitialValues, boolean relative,
            boolean shouldRecalculateOrbit) {
        super(duration, paths);
        this.viewToAnimate = view;
        this.updateInitialValues = updateInitialValues;
        this.isOffset = relative;
        this.isOrbit = shouldRecalculateOrbit;
    }

    public MoveCameraAction(View3D view, float x, float y, float z) {
        // A one-column path with zero duration that places the camera at (x, y, z).
        this(0, view, new float[][] { { x }, { y }, { z } }, false, false, false);
    }

    public MoveCameraAction(MoveCameraAction move) {
        super(move);
        this.viewToAnimate = move.viewToAnimate;
        this.updateInitialValues = move.updateInitialValues;
        this.isOffset = move.isOffset;
        this.isOrbit = move.isOrbit;
    }

    @Override
    public Action deepCopy() {
        return new MoveCameraAction(this);
    }

    @Override
    protected void prepareForFirstUpdate() {
        if (updateInitialValues) {
            controlPoints[0][0] = viewToAnimate.getCameraLocationX();
            controlPoints[1][0] = viewToAnimate.getCameraLocationY();
            controlPoints[2][0] = viewToAnimate.getCameraLocationZ();
            // Rows 3 to 5, when present, get their start column from the current camera target.
            if (controlPoints.length > 3) {
                controlPoints[3][0] = viewToAnimate.getCameraTargetX();
                controlPoints[4][0] = viewToAnimate.getCameraTargetY();
                controlPoints[5][0] = viewToAnimate.getCameraTargetZ();
            }
        }
    }

    @Override
    protected void update(float[] values) {
        // Orbit mode ignores any target rows.
        if (isOrbit) {
            viewToAnimate.setCameraLocationSpherical(values[0], values[1], values[2]);
        } else {
            viewToAnimate.setCameraLocation(values[0], values[1], values[2]);
            if (values.length >= 6) {
                // isOffset is passed through to setCameraTarget, which decides how the target
                // values are applied.
                viewToAnimate.setCameraTarget(values[3], values[4], values[5], isOffset);
            }
        }
    }
}
