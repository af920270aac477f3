/*
 * Fades a Fadable's opacity linearly from its current value to a target over the duration.
 */
package com.welronix.ui.action;

import com.welronix.ui.interfaces.Fadable;

/**
 * Handles fading actions for opacity
 */
public class FadeToAction extends BezierAction {
    private Fadable fadable;

    private boolean resetFirstPoint;

    public FadeToAction(float duration, Fadable fadable, float endOpacity) {
        // The opacity read here is replaced by the value at the first update, since
        // resetFirstPoint is always true from this constructor.
        super(duration, new float[][] { { fadable.getOpacity(), endOpacity } });
        this.fadable = fadable;
        this.resetFirstPoint = true;
    }

    public FadeToAction(FadeToAction toCopy) {
        super(toCopy);
        this.resetFirstPoint = toCopy.resetFirstPoint;
        this.fadable = toCopy.fadable;
    }

    @Override
    public void cancel() {
        // The superclass captures the start opacity if the fade has not run yet, so cancelling
        // puts opacity back where the fade began.
        super.cancel();
        fadable.setOpacity(controlPoints[0][0]);
        isDone = true;
    }

    @Override
    public Action deepCopy() {
        return new FadeToAction(this);
    }

    @Override
    protected void prepareForFirstUpdate() {
        if(resetFirstPoint){
            controlPoints[0][0] = fadable.getOpacity();
        }
    }

    @Override
    protected void update(float[] outputValues) {
        fadable.setOpacity(outputValues[0]);
    }
}
