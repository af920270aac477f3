package com.welronix.ui.action;

import java.util.Vector;

/**
 * A SequenceAction runs two or more actions one after the other. Each action
 * will not begin until the previous action has finished.
 */
public class SequenceAction extends Action {

	/**
	 * Sum of the child durations, worked out when the actions are supplied; later changes to a
	 * child's duration are not picked up.
	 */
	private float duration;

	private int currentActionIndex;
	private float elapsed;

	protected java.util.Vector actions;

	/**
	 * Creates a sequence action containing the given two actions.
	 * 
	 * @param a1
	 *            the first action to run
	 * @param a2
	 *            the second action to run
	 */
	public SequenceAction(Action a1, Action a2) {
		actions = new java.util.Vector();
		actions.addElement(a1);
		actions.addElement(a2);
		duration = a1.getDuration() + a2.getDuration();
	}

	/**
	 * Creates a sequence action containing the given three actions.
	 * 
	 * @param a1
	 *            the first action to run
	 * @param a2
	 *            the second action to run
	 * @param a3
	 *            the third action to run
	 */
	public SequenceAction(Action a1, Action a2, Action a3) {
		actions = new java.util.Vector();
		actions.addElement(a1);
		actions.addElement(a2);
		actions.addElement(a3);
		duration = a1.getDuration() + a2.getDuration() + a3.getDuration();
	}

	/**
	 * Creates a sequence action containing the given four actions.
	 * 
	 * @param a1
	 *            the first action to run
	 * @param a2
	 *            the second action to run
	 * @param a3
	 *            the third action to run
	 * @param a4
	 *            the fourth action to run
	 */
	public SequenceAction(Action a1, Action a2, Action a3, Action a4) {
		actions = new java.util.Vector();
		actions.addElement(a1);
		actions.addElement(a2);
		actions.addElement(a3);
		actions.addElement(a4);
		duration = a1.getDuration() + a2.getDuration() + a3.getDuration() + a4.getDuration();
	}

	/**
	 * Creates a sequence action containing the given five actions.
	 * 
	 * @param a1
	 *            the first action to run
	 * @param a2
	 *            the second action to run
	 * @param a3
	 *            the third action to run
	 * @param a4
	 *            the fourth action to run
	 * @param a5
	 *            the fifth action to run
	 */
	public SequenceAction(Action a1, Action a2, Action a3, Action a4, Action a5) {
		actions = new java.util.Vector();
		actions.addElement(a1);
		actions.addElement(a2);
		actions.addElement(a3);
		actions.addElement(a4);
		actions.addElement(a5);
		duration = a1.getDuration() + a2.getDuration() + a3.getDuration() + a4.getDuration() + a5.getDuration();
	}

	/**
	 * Creates a sequence action containing the given actions.
	 * 
	 * @param actions
	 *            a Vector containing all of the actions to execute in order
	 */
	public SequenceAction(Vector actions) {
		// The caller's Vector is used as it stands, so later changes to it alter this sequence
		// without updating the duration.
		this.actions = actions;
		int n = actions.size();
		for (int i = 0; i < n; i++) {
			Action a = (Action) actions.elementAt(i);
			duration += a.getDuration();
		}
	}

	/**
	 * Creates a sequence action containing the given actions.
	 * 
	 * @param actions an array containing all of the actions to execute in order
	 */
	public SequenceAction(Action[] actions) {
		this.actions = new Vector(actions.length);
		for (Action a : actions) {
			this.actions.addElement(a);
			duration += a.getDuration();
		}
	}

	public void cancel() {
		// Every child is cancelled, including ones already finished and ones not yet started.
		for (int i = actions.size() - 1; i >= 0; i--) {
			((Action) actions.elementAt(i)).cancel();
		}
		isDone = true;
	}

	public Action deepCopy() {
		Vector actionsCopy = new Vector();
		int n = actions.size();
		for (int i = 0; i < n; i++) {
			Action action = (Action) actions.elementAt(i);
			actionsCopy.addElement(action.deepCopy());
		}
		return new SequenceAction(actionsCopy);
	}

	public void finish() {
		if (!isDone) {
			int n = actions.size();
			// Children before currentActionIndex are already done, so only the running one and
			// those after it are finished.
			for (int i = currentActionIndex; i < n; i++) {
				Action action = (Action) actions.elementAt(i);
				action.finish();
			}
			isDone = true;
		}
	}

	public float getDuration() {
		return duration;
	}

	public float getElapsed() {
		return elapsed;
	}

	/**
	 * You can reuse a SequenceAction by reseting the actions it will use. This
	 * reduces the amount of memory allocated in order to run a sequence many
	 * times. It may be very useful if all of the actions need to be customized
	 * per run.
	 * 
	 * @param actions
	 *            the actions that will be run in this sequence.
	 */
	public void reset(Vector actions) {
		// Each previous child gets doFinalize before the Vector is replaced, even if the new
		// Vector holds the same actions.
		if (this.actions != null) {
			int len = this.actions.size();
			for (int i = 0; i < len; i++) {
				Action action = (Action) this.actions.elementAt(i);
				action.doFinalize();
			}
		}
		this.actions = actions;
		duration = 0.0f;
		int n = actions.size();
		for (int i = 0; i < n; i++) {
			Action a = (Action) actions.elementAt(i);
			duration += a.getDuration();
		}
		currentActionIndex = 0;
		elapsed = 0.0f;
		isDone = false;
	}

	public void rewind() {
		currentActionIndex = 0;
		elapsed = 0;
		for (int i = 0; i < actions.size(); i++) {
			Action a = (Action) actions.elementAt(i);
			a.rewind();
		}
		isDone = false;
	}

	public void stop() {
		super.stop();
		// Once every child has finished, currentActionIndex equals the size, so there is no
		// running child to stop.
		if (currentActionIndex < actions.size()) {
			Action a = (Action) actions.elementAt(currentActionIndex);
			a.stop();
		}
	}

	public void update(float timeDelta) {
		if (!isDone) {
			elapsed += timeDelta;
			int sz = actions.size();
			while (currentActionIndex < sz) {
				Action action = (Action) actions.elementAt(currentActionIndex);
				// This local shadows the total-duration field, which is still used below when the
				// sequence ends.
				float duration = action.getDuration();
				// On a zero or negative tick, only zero-duration children may run, so instant
				// steps fire without moving timed ones.
				if (timeDelta > 0 || duration <= 0.0f) {
					float previouslyElapsed = action.getElapsed();
					action.update(timeDelta);
					if (action.isDone()) {
						currentActionIndex++;
						// Leftover time passes to the next child: duration 1.0, already 0.8
						// elapsed, delta 0.5 leaves 0.3.
						timeDelta -= duration - previouslyElapsed;
					} else {
						break;
					}
				} else {
					break;
				}
			}
			if (currentActionIndex >= sz) {
				isDone = true;
				// Any overshoot is dropped so elapsed never exceeds the total.
				elapsed = duration;
			}
		}
	}
}
