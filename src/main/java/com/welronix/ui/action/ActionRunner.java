package com.welronix.ui.action;

import com.welronix.ui.Scene;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.scene.SceneDelegateAdapter;
import com.welronix.util.IterableVector;

/**
 * Implementation of the ActionRunner for running actions
 */
public class ActionRunner extends SceneDelegateAdapter {
	/**
	 * Pending actions, kept in playback order. In sequential mode only the head is advanced.
	 */
	protected IterableVector actions = new IterableVector();
	public boolean cancelable;
	public boolean runInParallel = true;
	public ActionRunner(){
		this(true);
	}
	public ActionRunner(boolean runInParallel){
		this.runInParallel = runInParallel;
	}
	
	/**
	 * Add an Action to the Action Runner for playback.
	 * @param anAction The Action to add to playback
	 */
	public void addAction(Action anAction){
		actions.addElement(anAction);
	}
	
	/**
	 * Add a marker for the action runner to stop at if it is cancelled.
	 * 
	 * If the last action already is a cancel point, or if no actions have been added
	 * yet, then this method won't do anything.
	 * @return The cancel point action that was added, or null if no cancel point was added.
	 * 
	 */
	public Action addCancelPoint(){
		Action cancelPoint = null;
		// A marker is added only after a real action. Markers never stack, so cancel() never stops
		// at an empty segment.
		if(actions.size()>0 && !(actions.lastElement() instanceof CancelPointAction)){
			cancelPoint = new CancelPointAction();
			actions.addElement(cancelPoint);
		}
		return cancelPoint;
	}
	
	/**
	 * Add an Action to the Action Runner for playback.
	 * @param aRunnable The runnable to add to playback
	 * @return The CallFunctionAction that was added
	 */
	public CallFunctionAction addRunnableAction(Runnable aRunnable){
        CallFunctionAction action = new CallFunctionAction(aRunnable);
        actions.addElement(action);
		return action;
	}
	
	/**
     * Add a wait action for the given number of seconds
     * @param seconds The number of seconds to wait
     * @return the action that was added
     */
    public WaitAction addWaitAction(float seconds){
        WaitAction action = new WaitAction(seconds);
        actions.addElement(action);
        return action;
    }
    
	/**
	 * Cancel current active actions.
	 */
	public boolean cancel(){
		// When the list is empty or not cancelable, the list is left untouched and false is
		// returned, so input events are not consumed.
		if(actions.size()>0 && cancelable){
			// Removed actions are finished, not cancelled. Everything up to and including the next
			// cancel point jumps to its end state, and later actions stay queued.
			while(actions.size()>0){
				Action ac = (Action)actions.elementAt(0);
				actions.removeElementAt(0);
				ac.finish();
				if(ac instanceof CancelPointAction){
					break;
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Gets the total action count that has been added to the action runner.
	 * @return The total number of actions stored in the action runner
	 */
	public int getActionCount(){
		return actions.size();
	}
	/**
	 * Is the current action list cancelable? 
	 * @return The current state of whether we are cancelable
	 */
	public boolean isCancelable() {
		return cancelable;
	}
	/**
	 * Removes an action from the action runner
	 * @param anAction The action to remove
	 */
	public void removeAction(Action anAction){
		actions.removeElement(anAction);
	}
	/**
	 * Removes all actions from the action runner.
	 */
	public void removeAllActions() {
		actions.removeAllElements();
	}
	/**
	 * Set whether the action list is cancelable
	 * @param aFlag Whether or not we are cancelable
	 */
	public void setCancelable(boolean aFlag) {
		cancelable = aFlag;
	}
	
    @Override
    public boolean touchDown(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
        // The touch is consumed only when cancel() actually ran.
        return cancel();
    }
    
    @Override
    public boolean trackballClick(Scene scene, TrackballEvent event) {
        return cancel();
    }
    
    @Override
    public void update(Scene scene, float seconds) {
        if( actions.size()>0){
            if(!runInParallel){
                // The loop is bounded by the starting count, so one pass cannot run on endlessly
                // while zero-duration actions keep finishing.
                int maxUpdates = actions.size();
                while(maxUpdates>0){
                    Action action = (Action)actions.elementAt(0);
                    float duration = action.getDuration();
                    // With no time left, zero-duration actions such as calls and cancel points
                    // still run. Anything with a duration waits for the next frame.
                    if (seconds <= 0 && duration > 0 ){
                        break;
                    }
                    
                    
                    float elapsed = action.getElapsed();
                    action.update(seconds);
                    if(!action.isDone()){
                        break;
                    } else {
                        // Leftover time carries into the next action. Example: in a 0.5s frame, a
                        // head with duration 2.0 and 1.8 elapsed uses 0.2, so 0.3 passes on.
                        seconds -= (duration-elapsed);
                        actions.removeElement(action);
                        // The min guards against the list shrinking during an action's update, for
                        // example when a callback removes actions.
                        maxUpdates = Math.min(maxUpdates-1, actions.size());
                    }
                }
            }else{
                // Parallel mode advances every action by the same time and drops finished ones
                // through the enumerator.
                IterableVector.Enumerator e = actions.objectEnumerator();
                while(e.hasMoreElements()){
                    Action action =(Action) e.nextElement();
                    action.update(seconds);
                    if(action.isDone()){
                        e.remove();
                    }
                }
                // Closes the enumeration opened above once every action has been updated.
                e.finishEnumeration();
            }
        }
    }
	
	/**
	 * This is simply a sub-class of WaitAction, so we can distinguish between the
	 * two in the actions vector.
	 */
	private static class CancelPointAction extends WaitAction {
		/**
		 * Zero duration makes the marker finish on its first update, so sequential playback passes
		 * straight over it.
		 */
		public CancelPointAction() {
			super(0);
		}
	}

}
