package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;

/**
 * Objects using PLStateLoader may contain objects that are internal to them, that is, they may persist objects
 * that can only make sense in the context of their root object and cannot be persisted independently. For these
 * objects, the bridge between the classname of the internal object and the actual instance that should be
 * instantiated and loaded is provided by the parent. Parents do this by implementing a createInternalObject()
 * method.
 */
public interface InternalClassLoader extends PLSavable {
	/**
	 * Creates an object for the given className that will contained by the current object. This object will
	 * likely be a member of the currently decoding object or its parent.
	 *
	 * @param className
	 *            the name of the class of the object that is having initWithStateLoader() called on it.
	 * @return an object which is described by className or null if that object can not be created yet.
	 * @throws StateSaverException can be thrown by overridden implementations
	 */
	public PLSavable createInternalObject(String className) throws StateSaverException;
}
