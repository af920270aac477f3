/*
 * A Vector subclass that hands out enumerators from a static pool shared by all instances and
 * takes them back through finishEnumeration. Each vector keeps a list of the enumerators that are
 * reading it directly. The overridden mutators first clone the vector, point every listed
 * enumerator at that clone and clear the list, so those enumerators carry on over a snapshot. The
 * enumerators come from objectEnumerator or reverseObjectEnumerator, which reuse a pooled one or
 * create a new one.
 */
package com.welronix.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Like a {@link Vector}, but its enumerators are recycled and keep enumerating a snapshot copy when the vector is
 * modified during enumeration.
 * 
 */
public class IterableVector extends Vector {

	/**
	 * Walks arrayToEnumerate from nextIndex, stepping by increment (+1 forward, -1 reverse);
	 * arrayToEnumerate is either the live vector or a snapshot clone.
	 */
	private static class EnumeratorImplementation implements Enumerator {
		int nextIndex;
		int increment;
		IterableVector originalArray;
		Vector arrayToEnumerate;
		Object lastObject;
		int indexAdjust;

		/**
		 * Dropping the vector references keeps a pooled enumerator from holding vectors in memory;
		 * the pool is static, so adding to it is done under its lock.
		 */
		private void recycle() {
			originalArray = null;
			arrayToEnumerate = null;
			lastObject = null;
			synchronized (availableEnumerators) {
				availableEnumerators.addElement(this);
			}
		}

		private void setEnumeratedArray(Vector newArray) {
			arrayToEnumerate = newArray;
		}

		@Override
		public void finishEnumeration() {
			// Only an enumerator still on the live vector is in its active list; invalidation has
			// already emptied that list for snapshot readers.
			if (arrayToEnumerate == originalArray) {
				originalArray.removeEnumerator(this);
			}
			recycle();
		}

		@Override
		public boolean hasMoreElements() {
			// The lower bound ends a reverse walk: with size 3 it yields indexes 2, 1, 0 and stops
			// at -1.
			return nextIndex >= 0 && nextIndex < arrayToEnumerate.size();
		}

		@Override
		public Object nextElement() {
			if (nextIndex < 0 || nextIndex >= arrayToEnumerate.size())
				throw new NoSuchElementException("You iterated off the end of an array.");
			lastObject = arrayToEnumerate.elementAt(nextIndex);
			nextIndex += increment;
			return lastObject;
		}

		public void reinit(IterableVector inArray, boolean reverse) {
			this.originalArray = inArray;
			this.arrayToEnumerate = inArray;
			if (reverse) {
				nextIndex = arrayToEnumerate.size() - 1;
				increment = -1;
			} else {
				nextIndex = 0;
				increment = 1;
			}
		}

		@Override
		public void remove() {
			// If this enumerator is still on the live vector, the removal first snapshots it, so
			// the walk continues over the copy, which still holds the removed object.
			originalArray.removeElementAt(lastObject, nextIndex - increment + indexAdjust);
			if(increment > 0) indexAdjust--;
		}
	}

	/**
	 * Idle enumerators from every IterableVector, guarded by synchronizing on the list itself.
	 */
	private static final Vector availableEnumerators = new Vector();
	private Vector activeEnumerators = new Vector();

	/**
	 * Takes the last pooled enumerator (last in, first out) or makes one, and registers it as
	 * active before reinit sets its target.
	 */
	private EnumeratorImplementation getOrMakeEnumerator() {
		EnumeratorImplementation result = null;
		synchronized (availableEnumerators) {
			int count = availableEnumerators.size();
			if (count > 0) {
				result = (EnumeratorImplementation) availableEnumerators.elementAt(count - 1);
				availableEnumerators.removeElementAt(count - 1);
			}
		}
		if (result == null) {
			result = new EnumeratorImplementation();
		}
		activeEnumerators.addElement(result);
		return result;
	}

	/**
	 * One clone is shared by all active enumerators; once the list is cleared, later mutations
	 * skip cloning until a new enumerator starts.
	 */
	private void invalidateEnumerators() {
		Vector copy = (Vector) clone();
		int count = activeEnumerators.size();
		for (int i = 0; i < count; i++) {
			EnumeratorImplementation enumerator = (EnumeratorImplementation) activeEnumerators.elementAt(i);
			enumerator.setEnumeratedArray(copy);
		}
		activeEnumerators.removeAllElements();
	}

	private void removeEnumerator(EnumeratorImplementation enumerator) {
		activeEnumerators.removeElement(enumerator);
	}

	public IterableVector() {
	}

	public IterableVector(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * No enumerator exists yet during construction, so these additions never clone.
	 */
	public IterableVector(Vector other) {
		this(other.size());
		int count = other.size();
		for (int i = 0; i < count; i++) {
			addElement(other.elementAt(i));
		}
	}

	@Override
	public void addElement(Object object) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.addElement(object);
	}

	@Override
	public boolean add(Object object) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		return super.add(object);
	}

	@Override
	public Enumeration elements() {
		return objectEnumerator();
	}

	@Override
	public void insertElementAt(Object object, int index) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.insertElementAt(object, index);
	}

	/**
	 * Starts at index 0 on the live vector; callers should call finishEnumeration so it leaves the
	 * active list and returns to the pool.
	 */
	public Enumerator objectEnumerator() {
		EnumeratorImplementation enumerator = getOrMakeEnumerator();
		enumerator.reinit(this, false);
		return enumerator;
	}

	@Override
	public void removeAllElements() {
		// Routed through setSize so active enumerators get their snapshot first.
		setSize(0);
	}

	@Override
	public boolean removeElement(Object object) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		return super.removeElement(object);
	}

	@Override
	public void removeElementAt(int index) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.removeElementAt(index);
	}

	@Override
	public Object remove(int index) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		return super.remove(index);
	}

	public void removeElementAt(Object object, int index) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		// The overridden removeElement sees an empty active list after the snapshot, so it does
		// not clone again.
		removeElement(object);
	}

	public Enumerator reverseObjectEnumerator() {
		EnumeratorImplementation enumerator = getOrMakeEnumerator();
		enumerator.reinit(this, true);
		return enumerator;
	}

	@Override
	public Object set(int index, Object object) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		return super.set(index, object);
	}

	@Override
	public void setElementAt(Object object, int index) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.setElementAt(object, index);
	}

	@Override
	public void setSize(int newSize) {
		if (activeEnumerators.size() != 0)
			invalidateEnumerators();
		super.setSize(newSize);
	}

	/**
	 * A finishable enumeration that can also remove the current object.
	 */
	public interface Enumerator extends Enumeration {

		/**
		 * Tells this enumerator that the user is finished with it, so it can be reused.
		 */
		void finishEnumeration();
		
		/**
		 * Removes the current object from the array.
		 */
		void remove();
	}
}
