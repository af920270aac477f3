package com.welronix.ui.action;

/**
 * An action that runs another action forever, until something causes the action to end from outside this
 * action
 */
public class RepeatForeverAction extends Action
{
    private Action loop;
    
    public RepeatForeverAction(Action loop)
    {
        this.loop = loop;
        // A zero duration would make the catch-up loop in update never end.
        if(loop.getDuration() == 0.0f)
        {
            throw new IllegalArgumentException("Actions must have non-zero durations to be repeated forever.");
        }
    }

    /**
     * Cancels this action and the repeated action.
     */
    @Override
    public void cancel()
    {
        loop.cancel();
        isDone = true;
    }

    @Override
    public Action deepCopy()
    {
        return new RepeatForeverAction(loop.deepCopy()); 
    }

    @Override
    public void finish()
    {
        loop.finish();
        isDone = true;
    }

    /**
     * will always return POSITIVE_INFINITY
     */
    @Override
    public float getDuration()
    {
        return Float.POSITIVE_INFINITY;
    }

    @Override
    public float getElapsed()
    {
        // Elapsed time is not tracked across passes.
        return 0;
    }

    @Override
    public void rewind()
    {
        // isDone is left as it is, so rewinding after cancel or finish keeps the action stopped.
        loop.rewind();
    }

    @Override
    public void update(float deltaTime) {
        if(!isDone)
        {
            float loopDuration = loop.getDuration();
            float loopElapsed = loopDuration-loop.getElapsed(); // We call it elapsed, but it's really remaining
            loop.update(deltaTime);
            // Each pass that the delta covers rewinds the loop and carries the rest of the time
            // forward.
            while(deltaTime > loopElapsed)
            {
                deltaTime -= loopElapsed;
                loop.rewind();
                loop.update(deltaTime);
                loopElapsed = loopDuration;
            }
        }
    }
}
