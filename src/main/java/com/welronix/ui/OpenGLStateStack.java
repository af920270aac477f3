/*
 * Keeps pushed OpenGLStates beside one stack per state kind whose top is the active Changer; push
 * applies then records a state, and popState removes the latest and has it restore the earlier
 * settings.
 */
package com.welronix.ui;

import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class OpenGLStateStack {

	private Stack states = new Stack();
	/** The top elements of the respective Stacks in this array represent the current active state change */
	Stack[] changers;
	
	public OpenGLStateStack() {
		this.changers = new Stack[OpenGLState.NUMBER_OF_STATE_CHANGE_TYPES];
		for (int i = 0; i < this.changers.length; i++) {
			this.changers[i] = new Stack();
		}
	}
	
	public OpenGLState.Changer getActiveChangerForStateChangeName(int changerName) {
		return (OpenGLState.Changer)this.changers[changerName].lastElement();
	}
	
	public void popState(GL10 gl) {
		OpenGLState state = (OpenGLState)this.states.pop();
		state.unapply(gl, this);
	}
	
	public void push(GL10 gl, OpenGLState state){
		state.apply(gl, this);
		this.states.push(state);
	}
	
	/**
	 * Clears only the bookkeeping; no GL calls are made.
	 */
	public void removeAllStates() {
		this.states.removeAllElements();
		for (int i = 0; i < this.changers.length; i++) {
			this.changers[i].removeAllElements();
		}
	}
}
