/*
 * Checks that an enumerator yields the elements present when it was made, unaffected by later add,
 * remove or set calls.
 */
package com.welronix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IterableVectorTest {
	/**
	 * Counts the elements left, then ends the enumeration.
	 */
	private static int countRest(IterableVector.Enumerator e) {
		int count = 0;
		for (; e.hasMoreElements(); e.nextElement())
			count++;
		e.finishEnumeration();
		return count;
	}

	@Test
	public void enumerationKeepsItsSnapshotWhenTheListChanges() {
		IterableVector vector = new IterableVector();
		vector.addElement("a");
		vector.addElement("b");
		IterableVector.Enumerator e = vector.objectEnumerator();
		e.nextElement();
		vector.add("c");
		assertEquals(1, countRest(e));
		e = vector.objectEnumerator();
		e.nextElement();
		vector.remove(0);
		// The snapshot still holds a, b and c, so two follow the first.
		assertEquals(2, countRest(e));
		e = vector.objectEnumerator();
		vector.set(0, "d");
		assertEquals("b", e.nextElement());
		e.finishEnumeration();
	}
}
