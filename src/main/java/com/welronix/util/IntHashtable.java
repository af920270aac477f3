/*
 * Hashtable with Integer keys and Object values; it declares nothing of its own.
 */
package com.welronix.util;

import java.util.Hashtable;

public class IntHashtable extends Hashtable<Integer, Object> {
}
