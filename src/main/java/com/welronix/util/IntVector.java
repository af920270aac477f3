/*
 * Vector of Integer elements; it declares nothing of its own.
 */
package com.welronix.util;

import java.util.Vector;

public class IntVector extends Vector<Integer> {
}
