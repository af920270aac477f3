package com.welronix.util;

import java.util.HashSet;

/**
 * A {@link HashSet} which is used to store unique objects. Checking for an object's existence in the set runs on
 * constant time.
 */
public class Set extends HashSet {

}
