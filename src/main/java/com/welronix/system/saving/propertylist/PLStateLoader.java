package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;
import com.welronix.util.IntHashtable;
import com.welronix.util.PropertyList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The primary interface between an application and an instance of an <code>PLSavable</code>. In
 * practice applications should never create instances of this class directly; instead one of the
 * following methods should be used:
 * 
 * <ul>
 * <li>
 * {@link #decodeObjectFromStream(InputStream)}</li>
 * <li>
 * {@link #decodeObjectWithData(byte[])}</li>
 * </ul>
 * 
 */
public abstract class PLStateLoader {
	/**
	 * Loads one object from its table. The constructor does all the work: it picks a class,
	 * creates the instance, registers it under its uid and initializes it.
	 */
	private static class ChildStateSaver extends PLStateLoader {
		private RootStateSaver root;
		private PLSavable decodedObject;

		/**
		 * Creates a StateLoader with the given Hashtable and the RootStateLoader that will do the loading.
		 */
		public ChildStateSaver(Hashtable table, RootStateSaver root) throws StateSaverException {
			// The inherited getters read this table, so the decoded object's initWithStateLoader
			// sees only its own keys.
			this.table = table;
			this.root = root;

			Object className = table.get("_class");
			Object uid = table.get("_uid");
			Object parent = table.get("_parent");

			// Every object table needs a String _class and an Integer _uid. _parent is optional.
			if ((!(className instanceof String)) || (!(uid instanceof Integer))) {
				throw new StateSaverException("Malformed data: _class = " + className + "; _uid = " + uid);
			}

			String classname = (String) className;
			int id = ((Integer) uid).intValue();
			// Only positive uids name stored objects. Negative ones are references resolved by the
			// root.
			if (id <= 0) {
				throw new StateSaverException("Illegal uid: " + id);
			}

			Class decoderClass = null;
			PLSavable decoded = null;
			Exception exception = null;

			if (parent != null) {
				// The parent is loaded first, or reused if it is already loaded. It must implement
				// InternalClassLoader, or the cast fails.
				InternalClassLoader parentDecoder = (InternalClassLoader) root.loadObject((Hashtable) parent);

				decoded = parentDecoder.createInternalObject(classname);
				// If the parent cannot create the class, the delegate may name a substitute class,
				// and that class is offered to the parent by name.
				if (decoded == null) {
					decoderClass = getRootStateSaver().cannotDecodeObject(this, classname);
					if (decoderClass != null) {
						decoded = parentDecoder.createInternalObject(decoderClass.getName());
					}
					if (decoded == null) {
						exception = new StateSaverException("The parent's createInternalObject method returned null");
					}
				}

			} else {
				// Top-level objects need a public no-argument constructor. On any failure the
				// delegate may name a substitute class, and the first exception is kept for the
				// error message.
				try {
					decoderClass = Class.forName(classname);
					decoded = (PLSavable) decoderClass.newInstance();
				} catch (Exception e) {
					decoderClass = getRootStateSaver().cannotDecodeObject(this, classname);
					exception = e;
				}
			}

			Exception exception2 = null;

			// Instantiates the substitute class directly. This also applies to internal objects
			// whose parent refused it.
			if ((decoded == null) & (decoderClass != null)) {
				try {
					decoded = (PLSavable) decoderClass.newInstance();
				} catch (Exception e) {
					exception2 = e;
				}
			}

			// As a last fallback, the delegate may supply an instance itself.
			if (decoded == null) {
				decoded = getRootStateSaver().cannotInstantiateObject(this, classname);
			}

			if (decoded == null) {
				if (decoderClass == null) {
					throw new StateSaverException("Unable to instantiate class of name: " + classname + " (" + exception
							+ ") and no substitute class provided.");
				}
				throw new StateSaverException("Unable to instantiate class of name: " + classname + " (" + exception
						+ "). Substitute class, " + decoderClass + " could additionally not be instantiated due to "
						+ exception2);
			}

			// The object is registered before initWithStateLoader. A reference back to this uid
			// during initialization, as in a cycle, then resolves to this same instance instead of
			// loading it again.
			getRootStateSaver().setLoadedObjectForID(decoded, id);

			decoded.initWithStateLoader(this);
			// A replacement is stored under the same uid for later lookups. Objects that already
			// received the original during initialization keep the original.
			PLSavable replacement = getRootStateSaver().didDecodeObject(this, decoded);
			if (decoded != replacement) {
				getRootStateSaver().setLoadedObjectForID(replacement, id);
				decodedObject = replacement;
			} else {
				decodedObject = decoded;
			}
		}

		/**
		 * Returns the Object that was decoded.
		 */
		public PLSavable getObject() {
			return decodedObject;
		}

		public RootStateSaver getRootStateSaver() {
			return root;
		}
	}

	public static interface Delegate {
		public Class cannotDecodeObject(PLStateLoader decoder, String className) throws StateSaverException;

		public PLSavable cannotInstantiateObject(PLStateLoader decoder, String className)
				throws StateSaverException;

		public PLSavable didDecodeObject(PLStateLoader decoder, PLSavable object) throws StateSaverException;

		public void willFinishDecoding(PLStateLoader decoder) throws StateSaverException;

		public void didFinishDecoding(PLStateLoader decoder) throws StateSaverException;

		public void willReplaceObject(PLStateLoader decoder, PLSavable oldObject, PLSavable newObject)
				throws StateSaverException;
	}

	/**
	 * Every hook declines. didDecodeObject returns null, which the root treats as keeping the
	 * decoded object.
	 */
	public static class DelegateAdapter implements Delegate {
		public Class cannotDecodeObject(PLStateLoader decoder, String className) throws StateSaverException {
			return null;
		}

		public PLSavable cannotInstantiateObject(PLStateLoader decoder, String className)
				throws StateSaverException {
			return null;
		}

		public PLSavable didDecodeObject(PLStateLoader decoder, PLSavable object) throws StateSaverException {
			return null;
		}

		public void didFinishDecoding(PLStateLoader decoder) throws StateSaverException {
		}

		public void willFinishDecoding(PLStateLoader decoder) throws StateSaverException {
		}

		public void willReplaceObject(PLStateLoader decoder, PLSavable oldObject, PLSavable newObject)
				throws StateSaverException {
		}
	}

	/**
	 * Owns a whole decode. It indexes every object table by uid, caches loaded objects by uid, and
	 * forwards hooks to the optional delegate.
	 */
	private static class RootStateSaver extends PLStateLoader {
		private IntHashtable loadedObjects = new IntHashtable();
		private IntHashtable objectTables = new IntHashtable();
		private Delegate delegate;
		private Object rootObject;

		/**
		 * Creates a StateLoader from the given stream and with the given Delegate.
		 */
		public RootStateSaver(InputStream stream, Delegate delegate) throws StateSaverException, IOException {
			this.delegate = delegate;
			PropertyList plist = new PropertyList(stream);
			Object rootObject = plist.getRootObject();
			if (!(rootObject instanceof Hashtable)) {
				throw new StateSaverException("Invalid root object: " + rootObject);
			}
			// All tables are indexed before loading starts, so a reference to an object whose
			// table appears later in the tree can still be resolved.
			loadObjectLocations((Hashtable) rootObject);
			this.rootObject = loadObject((Hashtable) rootObject);
		}

		private void loadObjectLocations(Hashtable table) throws StateSaverException {
			Object uid = table.get("_uid");
			if (!(uid instanceof Integer)) {
				throw new StateSaverException("Illegal uid: " + uid);
			}
			int id = ((Integer) uid).intValue();
			// Tables whose uid is not positive are references, not definitions. They are not
			// indexed, and nothing nested inside them is searched.
			if (id > 0) {
				objectTables.put(id, table);
				Enumeration e = table.elements();
				while (e.hasMoreElements()) {
					Object obj = e.nextElement();
					if (obj instanceof Hashtable) {
						loadObjectLocations((Hashtable) obj);
					} else if (obj instanceof Vector) {
						loadObjectLocations((Vector) obj);
					}
				}
			}
		}

		/**
		 * Vectors carry no uid, so only their elements are searched for object tables.
		 */
		private void loadObjectLocations(Vector vector) throws StateSaverException {
			int i, size;
			for (i = 0, size = vector.size(); i < size; i++) {
				Object obj = vector.elementAt(i);
				if (obj instanceof Hashtable) {
					loadObjectLocations((Hashtable) obj);
				} else if (obj instanceof Vector) {
					loadObjectLocations((Vector) obj);
				}
			}
		}

		public Class cannotDecodeObject(PLStateLoader decoder, String className) throws StateSaverException {
			// A null delegate means every hook declines.
			return (delegate != null) ? delegate.cannotDecodeObject(decoder, className) : null;
		}

		public PLSavable cannotInstantiateObject(PLStateLoader decoder, String className)
				throws StateSaverException {
			return (delegate != null) ? delegate.cannotInstantiateObject(decoder, className) : null;
		}

		public PLSavable didDecodeObject(PLStateLoader decoder, PLSavable object) throws StateSaverException {
			if (delegate != null) {
				PLSavable newObject = delegate.didDecodeObject(decoder, object);
				// A null result or the same object keeps the decoded one. willReplaceObject is
				// called only for a different object, before the replacement is returned.
				if ((newObject != null) && (newObject != object)) {
					delegate.willReplaceObject(decoder, object, newObject);
					return newObject;
				}
			}
			return object;
		}

		/**
		 * Returns the Object that was decoded.
		 */
		public Object getRootObject() {
			return rootObject;
		}

		public RootStateSaver getRootStateSaver() {
			return this;
		}

		/**
		 * Loads the PLSavable for the given uid.
		 */
		public PLSavable loadObjectForID(int id) throws StateSaverException {
			// A negative uid refers to the object stored under the positive uid, so -7 loads
			// object 7.
			if (id < 0) {
				id = -id;
			}
			PLSavable savable = (PLSavable) loadedObjects.get(id);
			if (savable == null) {
				Hashtable table = (Hashtable) objectTables.get(id);
				// Loading the parent can already create and register this uid, so the cache is
				// checked again before the table is decoded directly.
				Object parent = table.get("_parent");
				if (parent != null) {
					if (!(parent instanceof Hashtable)) {
						throw new StateSaverException("Invalid object (" + id + "): _parent = " + parent);
					}
					loadObject((Hashtable) parent);
					savable = (PLSavable) loadedObjects.get(id);
				}
				if (savable == null) {
					ChildStateSaver loader = new ChildStateSaver(table, this);
					savable = loader.getObject();
					// Stores the object the child ended up with, which is the delegate's
					// replacement if one was given.
					loadedObjects.put(id, savable);
				}
			}
			return savable;
		}

		public void setLoadedObjectForID(PLSavable object, int id) {
			loadedObjects.put(id, object);
		}
	}

	/**
	 * Creates and initializes an Object from the given stream's contents.
	 * 
	 * <br>
	 * <br>
	 * <i> Important: Do not use this method in a class that implements {@link InternalClassLoader}.
	 * 
	 * @throws StateSaverException
	 */
	public static Object decodeObjectFromStream(InputStream stream) throws IOException, StateSaverException {
		return decodeObjectFromStream(stream, null);
	}

	/**
	 * Creates and initializes an Object from the given stream's contents and using the given Delegate.
	 * 
	 * <br>
	 * <br>
	 * <i> Important: Do not use this method in a class that implements {@link InternalClassLoader}.</i>
	 * 
	 */
	public static Object decodeObjectFromStream(InputStream stream, Delegate delegate) throws IOException,
			StateSaverException {
		RootStateSaver decoder = new RootStateSaver(stream, delegate);
		return decoder.getRootObject();
	}

	/**
	 * Creates and initializes an Object from the given byte array.s contents.
	 * 
	 * <br>
	 * <br>
	 * <i> Important: Do not use this method in a class that implements {@link InternalClassLoader}.</i>
	 * 
	 * @throws StateSaverException
	 */
	public static Object decodeObjectWithData(byte[] data) throws StateSaverException {
		return decodeObjectWithData(data, 0, data.length, null);
	}

	/**
	 * Creates and initializes an Object from the given byte array contents. Uses an InputStream &
	 * Delegate.
	 * 
	 * <br>
	 * <br>
	 * <i> Important: Do not use this method in a class that implements {@link InternalClassLoader}.</i>
	 * 
	 */
	public static Object decodeObjectWithData(byte[] data, int index, int length, Delegate delegate)
			throws StateSaverException {
		// Only the slice from index to index + length is decoded.
		ByteArrayInputStream stream = new ByteArrayInputStream(data, index, length);
		try {
			return decodeObjectFromStream(stream, delegate);
		} catch (IOException ex) {
			throw new StateSaverException(ex);
		}
	}

	protected Hashtable table;

	/**
	 * Private, so only the nested loaders can extend this class.
	 */
	private PLStateLoader() {
	}

	/**
	 * Builds a new collection and leaves the table's Vector untouched. Object tables become loaded
	 * objects, and nested Vectors are cleaned the same way, so with makeArray every nesting level
	 * becomes an Object[].
	 */
	private Object cleanUpVector(Vector vector, boolean makeArray) throws StateSaverException {
		int i, size;
		Vector cleanVector = new Vector(size = vector.size());
		for (i = 0; i < size; i++) {
			Object item = vector.elementAt(i);
			if (item instanceof Hashtable) {
				item = loadObject((Hashtable) item);
			} else if (item instanceof Vector) {
				item = cleanUpVector((Vector) item, makeArray);
			}
			cleanVector.addElement(item);
		}
		if (makeArray) {
			Object[] array = new Object[size];
			cleanVector.copyInto(array);
			return array;
		}
		return cleanVector;
	}

	/**
	 * Stored keys that begin with '_' are reserved for the format (_class, _uid, _parent). A
	 * caller's key that starts with '_' gets one more, so "_x" is stored as "__x".
	 */
	private String escapeKey(String key) {
		if ((key.length() > 0) && (key.charAt(0) == '_')) {
			return "_" + key;
		}
		return key;
	}

	/**
	 * Reverses escapeKey: "__x" gives "_x", while reserved keys such as "_uid" and a lone "_" give
	 * null.
	 */
	private String unescapeKey(String key) {
		if ((key.length() > 0) && (key.charAt(0) == '_')) {
			if (key.length() > 1) {
				if (key.charAt(1) == '_') {
					return key.substring(1);
				}
				return null;
			}
			return null;
		}
		return key;
	}

	/**
	 * Tests to see if the given key has a value directly available within StateLoader.
	 */
	public boolean containsKey(String key) {
		// Reserved keys cannot be tested this way, because "_uid" is looked up as "__uid".
		return table.get(escapeKey(key)) != null;
	}

	/**
	 * Returns a Vector (of Strings) of all the keys used to retrieve objects from this StateLoader.
	 */
	public Vector getAllKeys() {
		Vector keys = new Vector(table.size());
		Enumeration e;
		String key;
		for (e = table.keys(); e.hasMoreElements();) {
			// Reserved keys come back null and are left out.
			key = unescapeKey((String) e.nextElement());
			if (key != null) {
				keys.addElement(key);
			}
		}
		return keys;
	}

	/**
	 * Retrieves an array of Objects that have been saved under the given key. If no such Objects are
	 * present, null will be returned.
	 */
	public Object[] getArray(String key) throws StateSaverException {
		return getArray(key, false);
	}

	/**
	 * Retrieves an array of Objects that have been saved under the given key. If no such Objects are
	 * present, null will be returned.
	 */
	public Object[] getArray(String key, boolean mandatory) throws StateSaverException {
		Object object = table.get(escapeKey(key));
		Object[] array = null;
		// Only a saved Vector counts. A value of another type is treated as absent, so mandatory
		// throws for it.
		if (object instanceof Vector) {
			array = (Object[]) cleanUpVector((Vector) object, true);
		} else if (mandatory) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
		return array;
	}

	/**
	 * Retrieves the boolean value saved under key. Converts any primitive value to a boolean value.
	 * If not present, returns false.
	 */
	public boolean getBoolean(String key) {
		// The value passes through int, so only its low 32 bits decide. 4294967296L gives false,
		// and 0.9 truncates to 0 and gives false.
		return getInt(key) != 0;
	}

	/**
	 * Retrieves the boolean value saved under key. Converts any primitive value to a boolean value.
	 * If not present, returns false.
	 */
	public boolean getBoolean(String key, boolean mandatory) throws StateSaverException {
		return getInt(key, mandatory) != 0;
	}

	/**
	 * Retrieves the byte value saved under key. Converts any primitive value to an byte value. If not
	 * present, returns 0.
	 */
	public byte getByte(String key) {
		// Keeps the low 8 bits: 300 gives 44, and 200 gives -56.
		return (byte) getLong(key);
	}

	/**
	 * Retrieves the byte value saved under key. Converts any primitive value to an byte value. If not
	 * present, returns 0.
	 */
	public byte getByte(String key, boolean mandatory) throws StateSaverException {
		return (byte) getLong(key, mandatory);
	}

	/**
	 * Retrieves the byte[] saved under key. If not present, returns null.
	 */
	public byte[] getData(String key) {
		Object object = table.get(escapeKey(key));
		if (object instanceof byte[]) {
			return (byte[]) object;
		} else {
			return null;
		}
	}

	/**
	 * Retrieves the byte[] saved under key. If not present, returns null.
	 */
	public byte[] getData(String key, boolean mandatory) throws StateSaverException {
		Object object = table.get(escapeKey(key));
		// Only a stored byte[] is returned. Any other type counts as absent.
		if (object instanceof byte[]) {
			return (byte[]) object;
		} else if (mandatory) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
		return null;
	}

	/**
	 * Retrieves the Date saved under key. If not present, returns null.
	 */
	public Date getDate(String key) {
		Object object = table.get(escapeKey(key));
		if (object instanceof Date) {
			return (Date) object;
		}
		return null;
	}

	/**
	 * Retrieves the Date saved under key. If not present, returns null.
	 */
	public Date getDate(String key, boolean mandatory) throws StateSaverException {
		Object object = table.get(escapeKey(key));
		if (object instanceof Date) {
			return (Date) object;
		}
		if (mandatory) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
		return null;
	}

	/**
	 * Retrieves the double value saved under key. Converts any primitive value to a double value. If
	 * not present, returns 0.0.
	 */
	public double getDouble(String key) {
		try {
			return getDouble(key, false);
		} catch (StateSaverException ex) {
			throw new RuntimeException(ex.getMessage()); // should not happen
		}
	}

	/**
	 * Retrieves the double value saved under key. Converts any primitive value to a double value. If
	 * not present, returns 0.0.
	 */
	public double getDouble(String key, boolean mandatory) throws StateSaverException {
		Object object = table.get(escapeKey(key));
		if (mandatory && (object == null)) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
		// Booleans are not converted here and read as 0.0. A String that is not a number throws
		// NumberFormatException.
		if (object instanceof Byte) {
			return ((Byte) object).byteValue();
		} else if (object instanceof Short) {
			return ((Short) object).shortValue();
		} else if (object instanceof Integer) {
			return ((Integer) object).intValue();
		} else if (object instanceof Long) {
			return ((Long) object).longValue();
		} else if (object instanceof Float) {
			return ((Float) object).floatValue();
		} else if (object instanceof Double) {
			return ((Double) object).doubleValue();
		} else if (object instanceof String) {
			return Double.parseDouble((String) object);
		} else {
			return 0.0;
		}
	}

	/**
	 * Retrieves the float value saved under key. Converts any primitive value to a float value. If not
	 * present, returns 0.0f.
	 */
	public float getFloat(String key) {
		try {
			return getFloat(key, false);
		} catch (StateSaverException ex) {
			throw new RuntimeException(ex.getMessage()); // should not happen
		}
	}

	/**
	 * Retrieves the float value saved under key. Converts any primitive value to a float value. If not
	 * present, returns 0.0f.
	 */
	public float getFloat(String key, boolean mandatory) throws StateSaverException {
		Object object = table.get(escapeKey(key));
		if (mandatory && (object == null)) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
		// Booleans read as 0.0f here. A Double outside float range becomes infinity.
		if (object instanceof Byte) {
			return ((Byte) object).byteValue();
		} else if (object instanceof Short) {
			return ((Short) object).shortValue();
		} else if (object instanceof Integer) {
			return ((Integer) object).intValue();
		} else if (object instanceof Long) {
			return ((Long) object).longValue();
		} else if (object instanceof Float) {
			return ((Float) object).floatValue();
		} else if (object instanceof Double) {
			return ((Double) object).floatValue();
		} else if (object instanceof String) {
			return Float.parseFloat((String) object);
		} else {
			return 0.0f;
		}
	}

	/**
	 * Retrieves the integer value saved under key. Converts any primitive value to an integer value.
	 * If not present, returns 0.
	 */
	public int getInt(String key) {
		// Keeps the low 32 bits of the long.
		return (int) getLong(key);
	}

	/**
	 * Retrieves the integer value saved under key. Converts any primitive value to an integer value.
	 * If not present, returns 0.
	 */
	public int getInt(String key, boolean mandatory) throws StateSaverException {
		return (int) getLong(key, mandatory);
	}

	/**
	 * Retrieves the long value saved under key. Converts any primitive value to a long value. If not
	 * present, returns 0.
	 */
	public long getLong(String key) {
		try {
			return getLong(key, false);
		} catch (StateSaverException ex) {
			throw new RuntimeException(ex.getMessage()); // should not happen
		}
	}

	/**
	 * Retrieves the long value saved under key. Converts any primitive value to a long value. If not
	 * present, returns 0.
	 */
	public long getLong(String key, boolean mandatory) throws StateSaverException {
		Object object = table.get(escapeKey(key));
		if (mandatory && (object == null)) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
		// Booleans give 1 or 0, and Float and Double truncate toward zero, so -2.7 gives -2.
		// Strings go through Long.parseLong, which throws NumberFormatException for anything else,
		// including "2.5".
		if (object instanceof Boolean) {
			return ((Boolean) object).booleanValue() ? 1 : 0;
		} else if (object instanceof Byte) {
			return ((Byte) object).byteValue();
		} else if (object instanceof Short) {
			return ((Short) object).shortValue();
		} else if (object instanceof Integer) {
			return ((Integer) object).intValue();
		} else if (object instanceof Long) {
			return ((Long) object).longValue();
		} else if (object instanceof Float) {
			return ((Float) object).longValue();
		} else if (object instanceof Double) {
			return ((Double) object).longValue();
		} else if (object instanceof String) {
			return Long.parseLong((String) object);
		} else {
			return 0;
		}
	}

	/**
	 * Retrieves the PLSavable saved under key. If not present, returns null.
	 */
	public Object getObject(String key) throws StateSaverException {
		return getObject(key, false);
	}

	/**
	 * Retrieves the PLSavable saved under key. If not present, returns null.
	 */
	public Object getObject(String key, boolean mandatory) throws StateSaverException {
		Object object = table.get(escapeKey(key));
		// Only an object table is decoded. Decoding goes through the root cache, so the same uid
		// always yields the same instance.
		if (object instanceof Hashtable) {
			return loadObject((Hashtable) object);
		} else if (mandatory) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
		return null;
	}

	/**
	 * A child returns the root that created it, and the root returns itself.
	 */
	abstract RootStateSaver getRootStateSaver();

	/**
	 * Retrieves the short value saved under key. Converts any primitive value to a short value. If not
	 * present, returns 0.
	 */
	public short getShort(String key) {
		// Keeps the low 16 bits, so 70000 gives 4464.
		return (short) getLong(key);
	}

	/**
	 * Retrieves the short value saved under key. Converts any primitive value to a short value. If not
	 * present, returns 0.
	 */
	public short getShort(String key, boolean mandatory) throws StateSaverException {
		return (short) getLong(key, mandatory);
	}

	/**
	 * Retrieves the String saved under key. Converts non-Strings to a String value. If nothing is
	 * saved under key, returns null.
	 */
	public String getString(String key) {
		Object object = table.get(escapeKey(key));
		// Any stored value is turned into text, including numbers and dates. An object table or
		// Vector gives its Hashtable or Vector text, not a decoded object.
		if (object != null) {
			return object.toString();
		}
		return null;
	}

	/**
	 * Retrieves the String saved under key. Converts non-Strings to a String value. If nothing is
	 * saved under key, returns null.
	 */
	public String getString(String key, boolean mandatory) throws StateSaverException {
		Object object = table.get(escapeKey(key));
		if (object != null) {
			return object.toString();
		} else if (mandatory) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
		return null;
	}

	/**
	 * Retrieves a Vector of Objects that has been saved under key. If not present, returns null.
	 */
	public Vector getVector(String key) throws StateSaverException {
		return getVector(key, false);
	}

	/**
	 * Retrieves a Vector of Objects that has been saved under key. If not present, returns null.
	 */
	public Vector getVector(String key, boolean mandatory) throws StateSaverException {
		Object object = table.get(escapeKey(key));
		if (object instanceof Vector) {
			return (Vector) cleanUpVector((Vector) object, false);
		} else if (mandatory) {
			throw new StateSaverException("Required key (" + key + ") not present.");
		}
		return null;
	}

	/**
	 * Tests to see if the given key has an array saved under it.
	 */
	public boolean isArray(String key) {
		Object object = table.get(escapeKey(key));
		// True only for a saved Vector, whether the caller reads it as an array or as a Vector.
		return (object == null) ? false : (object instanceof Vector);
	}

	/**
	 * Tests to see if the given key has a <code>Date</code> saved under it.
	 */
	public boolean isDate(String key) {
		Object object = table.get(escapeKey(key));
		return (object == null) ? false : (object instanceof Date);
	}

	/**
	 * Tests to see if the given key has a floating point value saved under it.
	 */
	public boolean isFloat(String key) {
		Object object = table.get(escapeKey(key));
		// Both float and double values count.
		return (object == null) ? false : ((object instanceof Float) || (object instanceof Double));
	}

	/**
	 * Tests to see if the given key has a integer value saved under it.
	 */
	public boolean isInteger(String key) {
		Object object = table.get(escapeKey(key));
		return (object == null) ? false : ((object instanceof Byte) || (object instanceof Short)
				|| (object instanceof Integer) || (object instanceof Long));
	}

	/**
	 * Tests to see if the given key has a <code>String</code> value saved under it.
	 */
	public boolean isString(String key) {
		Object object = table.get(escapeKey(key));
		return (object == null) ? false : (object instanceof String);
	}

	/**
	 * Loads a <code>PLSavable</code> object that was saved in the given Hashtable and returns that
	 * object.
	 * 
	 * @throws StateSaverException
	 */
	PLSavable loadObject(Hashtable table) throws StateSaverException {
		// Every object, nested or top-level, is resolved through the root by uid, so references
		// anywhere in the archive share one cache.
		Object uid = table.get("_uid");
		if (!(uid instanceof Integer)) {
			throw new StateSaverException("Invalid archive: missing or malformed object uid");
		}
		return getRootStateSaver().loadObjectForID(((Integer) uid).intValue());
	}
}
