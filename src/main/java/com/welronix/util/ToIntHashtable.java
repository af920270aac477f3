package com.welronix.util;

import java.util.Hashtable;

/**
 * -1 is the absent-key result, so a stored -1 cannot be told apart from a missing key by get
 * alone; containsKey can.
 */
public class ToIntHashtable extends Hashtable<Object, Integer>
{
    /**
     * This overrides {@link Hashtable#get(Object)} so that it returns -1 whenever
     * the key isn't in the table rather than returning <code>null</code>.
     * <p>
     * Note that if you <code>put()</code> any values into this table besides
     * <code>Integer</code> objects, this method will probably fail in some way,
     * either a <code>ClassCastException</code> or something more esoteric.
     * 
     */
    @Override
    public synchronized Integer get(Object key)
    {
        Integer result = super.get(key);
        if (result == null)
            return -1;
        
        return result;
    }
}
