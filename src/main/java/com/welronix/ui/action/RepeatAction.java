/*
 * Drives a wrapped action loopCount times by feeding it time. When a tick runs past the end of the
 * current pass, the wrapped action is rewound and given the leftover time. loopIdx counts
 * completed passes and, together with the wrapped action's own elapsed time, gives getElapsed.
 */
package com.welronix.ui.action;

/**
 * an action that repeats another action a fixed number of times
 */
public class RepeatAction extends Action
{
    private final int loopCount;
    private int loopIdx;
    private Action loop;
    
    public RepeatAction(Action loop, int loopCount)
    {
        this.loop = loop;
        this.loopCount = loopCount;
        // The wrapped action's duration must be non-zero, because each catch-up pass in update
        // consumes one duration of time. The count must be at least 2. The checks run after the
        // fields are assigned.
        if(loop.getDuration() == 0.0f)
        {
            throw new IllegalArgumentException("Actions must have non-zero durations to be repeated.");
        }
        if(loopCount < 2)
        {
            throw new IllegalArgumentException("Repeat action created with less than 2 repeats");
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
        return new RepeatAction(loop.deepCopy(),loopCount); 
    }

    @Override
    public void finish()
    {
        loop.finish();
        isDone = true;
    }

    @Override
    public float getDuration()
    {
        return loop.getDuration()*loopCount;
    }

    /**
     * Gets the elapsed time for this action
     */
    @Override
    public float getElapsed()
    {
        // Example: on the third pass of a 2-second loop with 0.5 s into it, the result is 2*2+0.5
        // = 4.5.
        return loopIdx*loop.getDuration()+loop.getElapsed();
    }

    @Override
    public void rewind()
    {
        loop.rewind();
        loopIdx = 0;
        isDone = false;
    }

    @Override
    public void update(float deltaTime) {
        if(!isDone)
        {
            float loopDuration = loop.getDuration();
            // Example: loop duration 1, elapsed 0.7, so 0.3 remains. A deltaTime of 0.5 exceeds
            // that, so the pass count rises, 0.2 carries into the rewound loop, and the next
            // comparison uses the full duration of 1.
            float loopElapsed = loopDuration-loop.getElapsed(); // We call it elapsed, but it's really remaining
            loop.update(deltaTime);
            while(deltaTime > loopElapsed)
            {
                loopIdx++;
                if(loopIdx < loopCount)
                {
                    deltaTime -= loopElapsed;
                    loop.rewind();
                    loop.update(deltaTime);
                    loopElapsed = loopDuration;
                }
                else
                {
                    // Finishing the last pass stops without rewinding, so the wrapped action keeps
                    // its final state.
                    isDone = true;
                    return;
                }
            }
        }
    }
}
