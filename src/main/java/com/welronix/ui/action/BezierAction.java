/*
 * Drives a set of values along Bézier curves over a fixed duration and hands them to a subclass on
 * each tick. Each row of controlPoints is one output channel, and its columns are that channel's
 * control points. update adds the tick to elapsed, turns the total into a fraction of the
 * duration, evaluates every row at that fraction into outputValues and passes the array to the
 * abstract update(float[]). Subclasses may fill the first column in prepareForFirstUpdate, which
 * runs once before the first evaluation.
 */
package com.welronix.ui.action;

import com.welronix.util.MathUtilities;

public abstract class BezierAction extends Action {
    private float duration;

    protected float[][] controlPoints;

    protected float[] outputValues;

    private float elapsed;

    private boolean firstUpdate = true;

    public BezierAction(float duration, float[][] controlPoints) {
        this.duration = duration;
        this.controlPoints = controlPoints;
        // There is one output per row, and at least one row is required. Every row is read with as
        // many columns as row 0, which sets the curve's degree.
        this.outputValues = new float[controlPoints.length];
    }

    public BezierAction(BezierAction toCopy) {
        this.duration = toCopy.duration;
        this.elapsed = toCopy.elapsed;
        // Control points are copied row by row, so the copy can have its start column overwritten
        // without touching the original.
        this.controlPoints = new float[toCopy.controlPoints.length][];
        for (int index = 0; index < toCopy.controlPoints.length; index++) {
            this.controlPoints[index] = new float[toCopy.controlPoints[index].length];
            System.arraycopy(toCopy.controlPoints[index], 0, this.controlPoints[index], 0,
                            toCopy.controlPoints[index].length);
        }
        this.outputValues = new float[toCopy.outputValues.length];
        this.firstUpdate = toCopy.firstUpdate;
    }

    @Override
    public void cancel() {
        // Only the starting values are captured here; elapsed and isDone are left as they are.
        if(firstUpdate){
            prepareForFirstUpdate();
        }
    }

    public void copyInto(BezierAction ba) {
        ba.duration = this.duration;
        ba.elapsed = this.elapsed;
        ba.controlPoints = new float[this.controlPoints.length][];
        for (int index = 0; index < this.controlPoints.length; index++) {
            ba.controlPoints[index] = new float[this.controlPoints[index].length];
            System.arraycopy(this.controlPoints[index], 0, ba.controlPoints[index], 0,
                            this.controlPoints[index].length);
        }
        ba.outputValues = new float[this.outputValues.length];
        ba.firstUpdate = this.firstUpdate;
    }

    @Override
    public float getDuration() {
        return duration;
    }

    @Override
    public float getElapsed() {
        return elapsed;
    }

    protected void prepareForFirstUpdate() {
    }

    public void reset(float duration) {
        this.duration = duration;
        rewind();
        outputValues = new float[controlPoints.length];
    }

    @Override
    public void rewind() {
        elapsed = 0;
        firstUpdate = true;
        isDone = false;
    }

    @Override
    public void update(float dt) {
        if (!isDone) {
            if (firstUpdate) {
                firstUpdate = false;
                prepareForFirstUpdate();
            }
            // Action.finish calls this with the whole duration, which always pushes elapsed past
            // the end and lands every channel on its last control point.
            elapsed += dt;
            if (elapsed >= duration) {
                elapsed = duration;
                isDone = true;
            }
            // Zero duration counts as complete. For example, a duration of 2 with elapsed 0.5
            // gives time 0.25, so a two-point row from 0 to 8 yields 2.
            float time = duration != 0 ? elapsed / duration : 1;
            updateValues(time, controlPoints, outputValues);
            update(outputValues);
        }
    }

    protected abstract void update(float[] outputValues);

    protected void updateValues(float time, float[][] controlPoints, float[] outputValues) {
        switch (controlPoints[0].length) {
            case 1:
                for (int i = 0; i < controlPoints.length; i++) {
                    outputValues[i] = controlPoints[i][0];
                }
                break;
            case 2: {
                for (int i = 0; i < controlPoints.length; i++) {
                    outputValues[i] = controlPoints[i][0] //
                                    + (controlPoints[i][1] - controlPoints[i][0]) * time;
                }
                break;
            }
            case 3: {
                // These are the quadratic weights; at time 0.5 they are 0.25, 0.5 and 0.25.
                float oneMinusT = (1 - time);
                float value1 = oneMinusT * oneMinusT;
                float value2 = 2 * oneMinusT * time;
                float value3 = time * time;
                for (int i = 0; i < controlPoints.length; i++) {
                    outputValues[i] = value1 * controlPoints[i][0] //
                                    + value2 * controlPoints[i][1] //
                                    + value3 * controlPoints[i][2];
                }
                break;
            }
            default: {
                int controlCount = controlPoints[0].length - 1;
                for (int i = 0; i < controlPoints.length; i++) {
                    outputValues[i] = 0;
                }
                float oneMinusT = 1 - time;
                for (int k = 0; k <= controlCount; k++) {
                    // This is the general Bernstein weight C(n,k)(1-t)^(n-k) t^k for degree n =
                    // columns - 1; the weights for any one time sum to 1.
                    float temp = (float) MathUtilities.pow(oneMinusT, controlCount - k)
                                    * (float) MathUtilities.pow(time, k)
                                    * MathUtilities.binomial(controlCount, k);
                    for (int i = 0; i < controlPoints.length; i++) {
                        outputValues[i] += controlPoints[i][k] * temp;
                    }
                }
                break;
            }
        }
    }

}
