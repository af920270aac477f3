/*
 * Writes a tree of tables, vectors, strings, numbers and a date with PropertyListWriter, reads it
 * back through PropertyList and checks each value survives; also checks text-to-boolean
 * conversion.
 */
package com.welronix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.system.PropertyListFetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertyListTest {
	@Test
	public void writtenPropertyListReadsBackTheSameTree() throws Exception {
		Hashtable root = new Hashtable();
		Vector list = new Vector();
		list.addElement("a");
		list.addElement(Integer.valueOf(300000));
		// The repeated "a" must still read back as its own entry at index 2.
		list.addElement("a");
		root.put("list", list);
		root.put("name", "bubbles");
		root.put("ratio", Double.valueOf(0.5));
		root.put("date", new Date(1700000000000L)); // a personal score's date
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PropertyListWriter.writeObjectToStream(root, out);

		Object read = new PropertyList(new ByteArrayInputStream(out.toByteArray())).getRootObject();
		// Only lengths are compared, because a Hashtable's toString order follows its hashing and
		// may differ between the written and read tables.
		assertEquals(root.toString().length(), read.toString().length());
		Hashtable table = (Hashtable) read;
		assertEquals("bubbles", table.get("name"));
		// Read through Number, so the test does not depend on which numeric class comes back.
		assertEquals(0.5, ((Number) table.get("ratio")).doubleValue(), 0);
		assertEquals(new Date(1700000000000L), table.get("date"));
		Vector readList = (Vector) table.get("list");
		assertEquals(3, readList.size());
		assertEquals("a", readList.elementAt(2));
		assertEquals(300000, ((Number) readList.elementAt(1)).intValue());
	}

	@Test
	public void booleanTextReadsAsItsValue() {
		assertTrue(PropertyListFetcher.convertToBoolean("yes"));
		// Even with true passed as the second argument, "false" reads as false.
		assertFalse(PropertyListFetcher.convertToBoolean("false", true));
	}
}
