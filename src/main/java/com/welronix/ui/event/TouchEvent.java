/*
 * Wraps single-pointer touch input as events that hand the touched points to a view. A shared
 * static array holds the current touch; each event built from a MotionEvent or a cancel queues one
 * state (and, for a move, one location) on that touch, and dispatch later dequeues one, so touches
 * advance in the order their events were created even when dispatch runs later. Touches already
 * finished by an earlier up or cancel are dropped from dispatch.
 */
package com.welronix.ui.event;

import android.view.MotionEvent;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.util.Point;

import java.util.Hashtable;
import java.util.Vector;

public class TouchEvent extends Event {
	public static final int DOWN = MotionEvent.ACTION_DOWN;
	public static final int UP = MotionEvent.ACTION_UP;
	public static final int MOVE = MotionEvent.ACTION_MOVE;
	public static final int CANCEL = MotionEvent.ACTION_CANCEL;
	/**
	 * One slot, so only one pointer is tracked; it is shared by every event and replaced on each
	 * down.
	 */
	private static final Touch[] activeTouches = new Touch[1];
	int type;

	Touch[] touches;
	Touch[] changedTouches;

	private TouchEvent(boolean isSimulated, long timestamp) {
		super(timestamp);
	}

	/**
	 * Used by cancelAllTouches: queues the given state on every unfinished touch and stamps the
	 * event with the current time.
	 */
	private TouchEvent(int state) {
		super(System.currentTimeMillis());
		type = state;
		Vector v = new Vector();
		for (int i = 0; i < activeTouches.length; i++) {
			if (activeTouches[i] != null && !activeTouches[i].finalized) {
				activeTouches[i].queueState(state);
				v.addElement(activeTouches[i]);
			}
		}
		touches = new Touch[v.size()];
		changedTouches = new Touch[v.size()];
		v.copyInto(touches);
		v.copyInto(changedTouches);
	}

	public TouchEvent(MotionEvent event) {
		super(event.getEventTime());
		type = event.getAction();

		int length = activeTouches.length;
		Vector touchesVector = new Vector();
		Vector changedTouchesVector = new Vector();
		// Director offsets are added to the pointer coordinates after casting them to int.
		int offsetX = Director.touchOffsetX();
		int offsetY = Director.touchOffsetY();
		for (int i = 0; i < length; i++) {
			int x = (int)event.getX() + offsetX;
			int y = (int)event.getY() + offsetY;
			switch (type) {
			// A down replaces the slot with a new touch, whose constructor queues DOWN itself;
			// move, up and cancel act on the touch stored by an earlier down.
			case DOWN:
				activeTouches[i] = new Touch(x, y);
				break;
			case MOVE:
				activeTouches[i].queueLocation(x, y);
				break;
			default:
				// UP, CANCEL
				activeTouches[i].queueState(type);
				break;
			}
			touchesVector.addElement(activeTouches[i]);
			changedTouchesVector.addElement(activeTouches[i]);
		}

		touches = new Touch[touchesVector.size()];
		touchesVector.copyInto(touches);
		changedTouches = new Touch[changedTouchesVector.size()];
		changedTouchesVector.copyInto(changedTouches);
	}

	public static TouchEvent cancelAllTouches() {
		boolean activeFound = false;
		// Returns null when no touch is open, so a cancel event is built only if something is
		// still pressed.
		for (int i = 0; !activeFound && i < activeTouches.length; i++) {
			if (activeTouches[i] != null && !activeTouches[i].finalized) {
				activeFound = true;
			}
		}
		if (activeFound) {
			return new TouchEvent(CANCEL);
		}
		return null;
	}

	/**
	 * Builds an event from the given touches without using the shared array or queuing any state;
	 * touches and changedTouches get the same elements.
	 */
	public static TouchEvent createFakeEvent(long milliseconds, Touch[] touches, int eventType) {
		TouchEvent teFake = new TouchEvent(true, milliseconds);
		teFake.type = eventType;
		Vector touchesVector = new Vector();
		for (int i = 0; i < touches.length; i++) {
			touchesVector.addElement(touches[i]);
		}
		teFake.touches = new Touch[touchesVector.size()];
		teFake.changedTouches = new Touch[touchesVector.size()];
		touchesVector.copyInto(teFake.touches);
		touchesVector.copyInto(teFake.changedTouches);
		return teFake;
	}

	public boolean dispatch(View scene) {

		Hashtable doneProcessing = null;
		// finalized is read before dequeue, so a touch finished by this event's own up is still
		// delivered, while one finished by an earlier event is left out. Example: a single touch
		// that already ended gives a zero-length array and false without calling the view.
		for (int i = 0; i < changedTouches.length; i++) {
			if (changedTouches[i].finalized) {
				if (doneProcessing == null) {
					doneProcessing = new Hashtable();
				}
				doneProcessing.put(changedTouches[i], changedTouches[i]);
			}
			changedTouches[i].dequeue();
		}
		Touch[] processingTouches = changedTouches;
		if (doneProcessing != null) {
			processingTouches = new Touch[changedTouches.length - doneProcessing.size()];
			if (processingTouches.length == 0) {
				return false;
			}
			int nextIdx = 0;
			for (int curIdx = 0; curIdx < changedTouches.length; curIdx++) {
				// Hashtable.contains checks values; each key maps to itself, so this tests
				// membership.
				if (!doneProcessing.contains(changedTouches[curIdx])) {
					processingTouches[nextIdx] = changedTouches[curIdx];
					nextIdx++;
				}
			}
		}
		return scene.touchEvent(processingTouches, this);
	}

	public Touch[] getTouches() {
		return touches;
	}

	public Touch[] getTouchesForNode(Node n) {
		// Counts first, then fills, so the result is sized exactly; a node with no touches gets an
		// empty array.
		int numTouches = 0;
		for (int i = 0; i < touches.length; i++) {
			if (touches[i].getTouchedNode() == n) {
				numTouches++;
			}
		}
		Touch[] touchesForNode = new Touch[numTouches];
		int touchesIdx = 0;
		for (int i = 0; i < touches.length; i++) {
			if (touches[i].getTouchedNode() == n) {
				touchesForNode[touchesIdx++] = touches[i];
			}
		}
		return touchesForNode;
	}

	public int getType() {
		return type;
	}

	public static class Touch {
		private Point.Int location;
		/**
		 * Stays (0,0) until the first move is dequeued.
		 */
		private Point.Int previousLocation;
		private int state = TouchEvent.DOWN;
		private Node touchedNode = null;
		private boolean finalized = false;

		/**
		 * Filled by the event constructors and drained by dispatch; a location is queued only
		 * alongside a MOVE state.
		 */
		private Vector<Point> queuedLocations;
		private Vector<Integer> queuedStates;

		public Touch(int x, int y) {
			location = new Point.Int(x, y);
			previousLocation = new Point.Int(0, 0);
			queuedLocations = new Vector<Point>();
			queuedStates = new Vector<Integer>();
			queueState(DOWN);
		}

		/**
		 * Synchronized so a queue and a dequeue on the same touch cannot interleave.
		 */
		private synchronized void dequeue() {
			state = queuedStates.firstElement();
			queuedStates.removeElementAt(0);
			if (state == MOVE) {
				previousLocation = location;
				location = (Point.Int) queuedLocations.firstElement();
				queuedLocations.removeElementAt(0);
			} else if (state == CANCEL || state == UP) {
				finalized = true;
			}
		}

		private synchronized void queueLocation(int x, int y) {
			queueState(MOVE);
			queuedLocations.addElement(new Point.Int(x, y));
		}

		private synchronized void queueState(int newState) {
			queuedStates.addElement(newState);
		}

		public Point getLocation() {
			return location;
		}

		public Point getLocationInView(View scene, Point input) {
			return View.convertPoint(scene.getScene(), scene, location, input);
		}

		public Point getLocationInViewCopy(View scene) {
			return getLocationInView(scene, new Point.Int(0, 0));
		}

		public Point getPreviousLocation() {
			return previousLocation;
		}

		public Point getPreviousLocationInView(View scene, Point input) {
			if (input == null) {
				input = Point.clone(previousLocation);
			}
			return View.convertPoint(scene.getScene(), scene, previousLocation, input);
		}

		public Point getPreviousLocationInViewCopy(View scene) {
			return getPreviousLocationInView(scene, new Point.Int(0, 0));
		}

		public int getState() {
			return state;
		}

		public Node getTouchedNode() {
			return touchedNode;
		}

		/**
		 * Sets the state directly, bypassing the queue.
		 */
		public void setStateForScrolling(int state) {
			this.state = state;
		}

		public void setTouchedNode(Node n) {
			touchedNode = n;
		}
	}
}
