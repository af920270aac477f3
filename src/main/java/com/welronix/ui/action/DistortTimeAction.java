package com.welronix.ui.action;

/**
 * Used to Distort time for an action.  This can be used if you have a movement action and you want to make 
 * it stop and start, or in other words, slow in and slow out.
 */
public class DistortTimeAction extends BezierAction {
    /** The action being distorted */
    public Action action;

    /**
     * Set up a new action to distort.
     * @param duration The duration of the new action
     * @param action The sub-action to distort
     * @param distortion The distortion for the given duration of the action
     */
    public DistortTimeAction(float duration, Action action, float[] distortion) {
        // The single control row maps this action's normalized time to the wrapped action's
        // elapsed time, in the wrapped action's seconds.
        super(duration, new float[][] { distortion });
        this.action = action;
    }

    /**
     * Set up a new action to distort, with a default distortion
     * @param duration The duration of the new action
     * @param action The sub-action to distort
     */
    public DistortTimeAction(float duration, Action action) {
        // The default row runs straight from 0 to the wrapped duration, so time is not distorted.
        this(duration, action, new float[]{ 0, action.getDuration() });
    }

    /**
     * a helper method to create a new action that eases in at the start of the given action
     * 
     * @param action The action to ease in
     * @return The DistortTimeAction that eases in
     */
    public static DistortTimeAction easeIn(Action action) {
        float duration = action.getDuration();
        // Four points give a cubic curve, and points near zero keep the wrapped action slow at
        // first. Example with a 2s action: 0, 0.2, 0.3, 2.
        return new DistortTimeAction(duration, action, new float[] { 0, 0.1f * duration, 0.15f * duration,
                        duration });
    }

    /**
     * a helper method to create a new action that eases in at the start and eases out at the end
     * of the given action
     * @param action The action to ease in/out
     * @return The DistortTimeAction that eases in and out
     */
    public static DistortTimeAction easeInEaseOut(Action action) {
        float duration = action.getDuration();
        return new DistortTimeAction(duration, action, new float[] { 0, 0.1f * duration, 0.9f * duration,
                        duration });
    }

    /**
     * a helper method to create a new action that eases out at the end of the given action
     * 
     * @param action The action to ease out
     * @return The DistortTimeAction that eases out
     */
    public static DistortTimeAction easeOut(Action action) {
        float duration = action.getDuration();
        return new DistortTimeAction(duration, action, new float[] { 0, 0.85f * duration, 0.9f * duration,
                        duration });
    }

    /* (non-Javadoc)
     * @see com.welronix.ui.action.Action#deepCopy()
     */
    @Override
    public Action deepCopy() {
        return new DistortTimeAction(getDuration(), action.deepCopy(), controlPoints[0]);
    }

    /* (non-Javadoc)
     * @see com.welronix.ui.action.Action#finish()
     */
    @Override
    public void finish() {
        // Finishing goes straight to the wrapped action and skips the curve.
        action.finish();
    }

    /* (non-Javadoc)
     * @see com.welronix.ui.action.Action#isDone()
     */
    @Override
    public boolean isDone() {
        // The done state comes from the wrapped action, not from this action's own timer.
        return action.isDone();
    }

    /* (non-Javadoc)
     * @see com.welronix.ui.action.BezierAction#update(float[])
     */
    @Override
    protected void update(float[] outputValues) {
        // The wrapped action gets the gap between the curve's target time and its own elapsed
        // time, so its elapsed follows the curve. The gap is negative wherever the curve moves
        // backward.
        action.update(outputValues[0] - action.getElapsed());
    }

}
