/*
 * Turns a graph of PLSavable objects into nested Hashtables and Vectors and writes the root table
 * through PropertyListWriter. A RootStateSaver is made for the root object. It gives each object a
 * numeric id and builds a ChildStateSaver for each new object, whose table the object fills by
 * calling the set methods from saveState. Nested savables, Vectors and arrays are encoded as they
 * are set, always through the one root saver, so ids are shared across the whole graph. An object
 * met again is written only as a table holding its id.
 */
package com.welronix.system.saving.propertylist;

import com.welronix.util.PropertyListWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public abstract class PLStateSaver {
	/**
	 * Entries for one encoded object, created by each subclass constructor before any set call can
	 * reach it.
	 */
	Hashtable table;
	
   /**
    * Being private, this constructor lets only the nested saver classes extend PLStateSaver.
    */
   private PLStateSaver(){
		
	}

	private static class ChildStateSaver extends PLStateSaver {
        private RootStateSaver root; 
        
		/**
		 * The table must exist before saveState runs, because the object writes its fields into it
		 * through the set methods; nested savables it sets go to root for their ids.
		 */
		public ChildStateSaver(PLSavable object, RootStateSaver root){
			this.root = root;
			table = new Hashtable();
			object.saveState(this);
		}

		@Override
		public RootStateSaver getRootStateSaver(){
			return root;
		}
	}

	private static class RootStateSaver extends PLStateSaver {
		/**
		 * Maps each object already encoded to its id; lookups use the objects' equals and
		 * hashCode.
		 */
		private Hashtable savedObjects;
		private int objectIDCounter;
		
		public RootStateSaver(PLSavable root){
			savedObjects = new Hashtable();
			objectIDCounter = 1;
			
			// Encodes the whole graph starting with the root, which gets id 1, then adds the
			// version marker to the root's table only.
			table = encodeObject(root);
			table.put("_ver", new Integer(0));
		}
		
		@Override
		public RootStateSaver getRootStateSaver(){
			return this;
		}
		
		public Hashtable encodeObject(PLSavable object){
			Integer saveID = (Integer)savedObjects.get(object);
			
			Hashtable objectTable;
			
			if (saveID == null){
				saveID = new Integer(objectIDCounter++);
				// Registering the id before saveState runs means a cycle back to this object comes
				// out as a reference table instead of recursing forever.
				savedObjects.put(object, saveID);

				objectTable = (new ChildStateSaver(object, getRootStateSaver())).table;
				objectTable.put("_uid", saveID);
				objectTable.put("_class", object.getClass().getName());
			} else {
				objectTable = new Hashtable();
				
				// A negative uid marks an object that is referenced more than once
				int uid = saveID.intValue();
				// The first full table keeps the positive id already stored in it; only later
				// references carry the negated one, so an object given id 3 is written once with
				// _uid 3 and as _uid -3 everywhere else.
				if (uid > 0){
					uid = -uid;
					saveID = new Integer(uid);
					savedObjects.put(object, saveID);
				}
				
				objectTable.put("_uid", saveID);
			}
			
			return objectTable;
		}
	}
	
	public static PLStateSaver encodeDataWithRootObject(PLSavable rootObject) {
		return new RootStateSaver(rootObject);
	}
	
	/**
	 * Copies the array into a Vector, replacing savables by their tables and recursing into nested
	 * Vectors and Object arrays; primitive arrays such as byte[] are not Object[] and reach the
	 * exception.
	 */
	private Vector encodeObjectArray(Object[] array){
		int length = array.length;
		Vector v = new Vector(length);
		
		RootStateSaver root = getRootStateSaver();
		Object o;
		for (int i = 0; i < length; i++){
			o = array[i];

			if (o instanceof PLSavable)
				v.addElement(root.encodeObject((PLSavable)o));
			else if (o instanceof Boolean || o instanceof Byte || o instanceof Short
					|| o instanceof Integer || o instanceof Long	|| o instanceof Float
					|| o instanceof Double || o instanceof String || o instanceof Date)
				v.addElement(o);
			else if (o instanceof Vector)
				v.addElement(encodeVector((Vector)o));
			else if (o instanceof Object[])
				v.addElement(encodeObjectArray((Object[])o));
			else if (o == null)
				v.addElement(null);
			else
				throw new IllegalArgumentException("You cannot save objects that are not primitive type wrappers, Strings, Dates, or PLSavables, but element " + i + " of this array is " + o);
		}
		
		return v;
	}
	
	public static void encodeRootObjectToStream(PLSavable rootObject, OutputStream stream) throws IOException {
		RootStateSaver root = new RootStateSaver(rootObject);
		root.write(stream);
	}
	
	/**
	 * Same element rules as encodeObjectArray; it fills a new Vector and only reads the given one.
	 */
	private Vector encodeVector(Vector v) {
		int size = v.size();
		Vector newVector = new Vector(size);
		Object o;
		
		RootStateSaver root = getRootStateSaver();
		for (int i = 0; i < size; i++){
			o = v.elementAt(i);
			
			if (o instanceof PLSavable)
				newVector.addElement(root.encodeObject((PLSavable)o));
			else if (o instanceof Boolean || o instanceof Byte || o instanceof Short
					|| o instanceof Integer || o instanceof Long || o instanceof Float
					|| o instanceof Double || o instanceof String || o instanceof Date)
				newVector.addElement(o);
			else if (o instanceof Vector)
				newVector.addElement(encodeVector((Vector)o));
			else if (o instanceof Object[])
				newVector.addElement(encodeObjectArray((Object[])o));
			else if (o == null)
				newVector.addElement(null);
			else
				throw new IllegalArgumentException("You cannot save objects that are not primitive type wrappers, Strings, Dates, or PLSavables, but element " + i + " of this vector is " + o);
		}
		
		return newVector;
	}
	
	public static byte[] encodedDataWithRootObject(PLSavable root){
		return(new RootStateSaver(root)).toByteArray();
	}
	
	/**
	 * Keys beginning with '_' get one more '_' so caller keys cannot collide with the reserved
	 * _uid, _class, _ver and _parent entries: "_uid" becomes "__uid", "name" stays "name".
	 */
	private String escapeKey(String key){
		if (key.length() > 0 && key.charAt(0) == '_')
			key = "_" + key;
		return(key);
	}
	
	/**
	 * Children return the saver that created them and the root returns itself, so every encoding
	 * shares one id map.
	 */
	abstract RootStateSaver getRootStateSaver();
	
	/**
	 * Stored as an Integer, as short values are too.
	 */
	public void set(String key, byte value){
		table.put(escapeKey(key), new Integer(value));
	}

	public void set(String key, double value){
		table.put(escapeKey(key), new Double(value));
	}

	public void set(String key, float value){
		table.put(escapeKey(key), new Float(value));
	}

	public void set(String key, int value){
		table.put(escapeKey(key), new Integer(value));
	}
	
	/**
	 * Values that fit in an int are stored as Integer and only larger ones as Long: 5L becomes
	 * Integer 5, 3000000000L stays a Long.
	 */
	public void set(String key, long value){
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			table.put(escapeKey(key), new Long(value));
		else
			table.put(escapeKey(key), new Integer((int)value));
	}
	
	/**
	 * A null value is skipped and the key left absent; every object-typed setter here does the
	 * same.
	 */
	public void set(String key, PLSavable value){
		if (value != null)
			table.put(escapeKey(key), getRootStateSaver().encodeObject(value));
	}

	public void set(String key, String value){
		if (value != null)
			table.put(escapeKey(key), value);
	}

	public void set(String key, Date date) {
		if (date != null)
			table.put(escapeKey(key), date);
	}

	public void set(String key, Vector value){
		if (value != null)
			table.put(escapeKey(key), encodeVector(value));
	}

	public void set(String key, short value){
		table.put(escapeKey(key), new Integer(value));
	}
	
	public void set(String key, boolean value){
		table.put(escapeKey(key), value ? Boolean.TRUE : Boolean.FALSE);
	}

	public void set(String key, byte[] value){
		if (value != null)
			table.put(escapeKey(key), value);
	}

	public void set(String key, Object[] value){
		if (value != null)
			table.put(escapeKey(key), encodeObjectArray(value));
	}
	
	/**
	 * Writes the reserved _parent key directly, bypassing escapeKey, with the class loader encoded
	 * like any other savable.
	 */
	public void setParent(InternalClassLoader cl){
		table.put("_parent", getRootStateSaver().encodeObject(cl));
	}
	
	/**
	 * An IOException is printed to standard error and turned into a null return, so callers must
	 * check for null.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		try {
			write(stream);
		} catch (IOException e) {
			System.err.println("Got an IOException while writing to a byte array: " + e);
			return(null);
		}
		
		return(stream.toByteArray());
	}

	void write(OutputStream stream) throws IOException {
		PropertyListWriter.writeObjectToStream(table, stream);
	}

}
