package com.welronix.system;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Set;
import com.welronix.util.WeakHashtable;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A store for user-set preferences (global or application-specific).
 */
public class Preferences implements PLSavable {
	/**
	 * Instances are held weakly, so one with no outside reference and no pending save may be
	 * dropped and reloaded from its store by the next getPreferences call.
	 */
	private static WeakHashtable preferences = new WeakHashtable();
	private static Set dirtyPreferences = new Set(); // Strong references to preferences we need to save.
	
	private static final String SHARED_PREFERENCES_STORE_NAME = "Preferences";
	
	private static Preferences sharedPreferences = null;
	
	static {
		// The static field keeps the shared instance strongly reachable for the life of the class.
		sharedPreferences = getPreferences(SHARED_PREFERENCES_STORE_NAME);
		ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
			public void run() {
				// Copied to an array first because savePreferences removes each entry from
				// dirtyPreferences while the loop runs.
				Preferences[] dirtyArray = (Preferences[]) dirtyPreferences.toArray(new Preferences[dirtyPreferences.size()]);
				for(int i = 0; i < dirtyArray.length; i++) {
					dirtyArray[i].savePreferences();
				}
			}
		});
	}
	
	private Hashtable defaults = new Hashtable();
	private Hashtable customized = new Hashtable();
	private String storeName;
	
	/**
	 * Customized values win over defaults. A Hashtable cannot hold null, so null here means the
	 * key is absent from both.
	 */
	private Object getObject(String key) {
		Object value = customized.get(key);
		if(value == null) {
			value = defaults.get(key);
		}
		return value;
	}
	
	/**
	 * Gets the Preferences object corresponding to the store name, creating it if necessary. 
	 * @param name
	 * @return the Preferences object with the given store name
	 */
	public static Preferences getPreferences(String name) {
		Preferences p = (Preferences) preferences.get(name);
		if(p == null) {
			byte[] data = Store.readData(name);
			if(data != null) {
				try {
					// With no stored data, or if decoding fails, a fresh empty instance is used
					// instead.
					p = (Preferences) PLStateLoader.decodeObjectWithData(data);
				} catch (StateSaverException e) {
					System.out.println("Error loading preferences: "+e);
				}
			}
			if(p == null) {
				p = new Preferences();
			}
			// storeName is set after decoding because saveState never writes it.
			p.storeName = name;
			preferences.put(name, p);
		}
		return p;
	}
	
	/**
	 * Gets the one shared Preferences object, stored under the name "Preferences".
	 * @return the one shared Preferences object
	 */
	public static Preferences getSharedPreferences() {
		return sharedPreferences;
	}
	
	/**
	 * Picks the smallest boxed type that holds the value without loss. For example, 100 becomes
	 * Byte, 300 becomes Integer and 5000000000 becomes Long. Reloaded values may therefore come
	 * back as a narrower type than the one they were set with.
	 */
	private Object makeIntegralNumberOfAppropriateSize(long l) {
		if((byte)l == l) {
			return new Byte((byte)l);
		}
		if((int)l == l) {
			return new Integer((int)l);
		}
		return new Long(l);
	}
	
	private void notifyIfNecessary(String key, Object oldValue) {
		Object newValue = getObject(key);
		// Listeners fire only when the effective value changes. Equality depends on type as well
		// as value: Integer 1 after a boolean true (Byte 1) counts as a change.
		if(((newValue == null)!=(oldValue == null))||(oldValue != null && !oldValue.equals(newValue))) {
			Vector listeners = (Vector) listenersTable.get(key);
			if(listeners != null) {
				// We need to maintain the weak references as we iterate over the listeners, so we know
				// how to resize the vector when we're done.
				int listenerCount = listeners.size();
				// Live references are shifted down in place, and cleared ones are dropped.
				// filledIndex ends as the count of live listeners, and an empty list removes the
				// key.
				int filledIndex = 0;
				for(int i = 0; i < listenerCount; i++) {
					WeakReference ref = (WeakReference) listeners.elementAt(i);
					Listener l = (Listener) ref.get();
					if(i != filledIndex) {
						listeners.setElementAt(ref, filledIndex);
					}
					if(l != null) {
						filledIndex++;
						l.preferenceChanged(this, key, oldValue, newValue);
					}
				}
				if(filledIndex == 0) {
					listenersTable.remove(key);
				} else {
					listeners.setSize(filledIndex);
				}
			}
		}
	}
	
	public static interface Listener {
		public void preferenceChanged(Preferences prefs, String key, Object oldValue, Object newValue);
	}
	
	private final Hashtable listenersTable = new Hashtable();	
	/**
	 * Adds a listener to this Preferences object that will be notified when
	 * the value of a particular key changes.
	 * @param l The listener to add
	 * @param key The key to listen for changes on
	 */
	public void addListener(Listener l, String key) {
		Vector v = (Vector) listenersTable.get(key);
		if(v == null) {
			v = new Vector();
			listenersTable.put(key, v);
		}
		// Only a weak reference is kept, so the caller must hold the listener or it silently stops
		// being notified. Adding the same listener twice notifies it twice.
		v.addElement(new WeakReference(l));
	}
	
	/**
	 * Gets a boolean value for the given key. Returns false if no
	 * value for the given key is set.
	 * @param key The key for the desired value
	 * @return A boolean value
	 */
	public boolean getBoolean(String key) {
		// Any nonzero number is true; strings and dates read as false. A stored 0.5 truncates to 0
		// and reads as false.
		return getInt(key) != 0;
	}
	
	/**
	 * Gets a java.util.Date value for the given key. Returns null if no
	 * value for the given key is set.
	 * @param key The key for the desired value
	 * @return A java.util.Date value
	 */
	public Date getDate(String key) {
		Object value = getObject(key);
		// A value of any other type reads as null, not as an error.
		if(value instanceof Date) {
			return (Date) value;
		}
		return null;
	}
	
	/**
	 * Gets a double value for the given key. Returns 0.0 if no
	 * value for the given key is set.
	 * @param key The key for the desired value
	 * @return A double value
	 */
	public double getDouble(String key) {
		double result = 0;
		Object value = getObject(key);
		if(value != null) {
			if(value instanceof Byte) {
				result = ((Byte)value).byteValue();
			} else if(value instanceof Integer) {
				result = ((Integer)value).intValue();
			} else if(value instanceof Long) {
				result = ((Long)value).longValue();
			} else if(value instanceof Double) {
				result = ((Double)value).doubleValue();
			}
		}
		return result;
	}
	
	/**
	 * Gets an int value for the given key. Returns 0 if no
	 * value for the given key is set.
	 * @param key The key for the desired value
	 * @return An int value
	 */
	public int getInt(String key) {
		int result = 0;
		Object value = getObject(key);
		if(value != null) {
			if(value instanceof Byte) {
				result = ((Byte)value).byteValue();
			} else if(value instanceof Integer) {
				result = ((Integer)value).intValue();
			} else if(value instanceof Long) {
				// Narrowing keeps only the low 32 bits, so 5000000000L reads as 705032704. Doubles
				// truncate toward zero.
				result = (int) ((Long)value).longValue();
			} else if(value instanceof Double) {
				result = (int) ((Double)value).doubleValue();
			}
		}
		return result;
	}
	
	/**
	 * Gets a long value for the given key. Returns 0 if no
	 * value for the given key is set.
	 * @param key The key for the desired value
	 * @return A long value
	 */
	public long getLong(String key) {
		long result = 0;
		Object value = getObject(key);
		if(value != null) {
			if(value instanceof Byte) {
				result = ((Byte)value).byteValue();
			} else if(value instanceof Integer) {
				result = ((Integer)value).intValue();
			} else if(value instanceof Long) {
				result = ((Long)value).longValue();
			} else if(value instanceof Double) {
				// Truncates toward zero, so 2.9 reads as 2.
				result = (long) ((Double)value).doubleValue();
			}
		}
		return result;
	}
	
	public String getStoreName() {
		return storeName;
	}
	
	/**
	 * Gets a String representation for the given key. Returns null if no
	 * value for the given key is set.
	 * @param key The key for the desired value
	 * @return A String value
	 */
	public String getString(String key) {
		Object value = getObject(key);
		if(value == null) {
			return null;
		}
		// Every stored type is rendered with toString, so a boolean reads as "1" or "0".
		return value.toString();
	}

	/**
	 * Loads any values that exist from the given PLStateLoader. Any keys that
	 * have values of the wrong type will not get loaded.
	 */
	public void initWithStateLoader(PLStateLoader stateLoader)
	{
		Vector keyVec = stateLoader.getAllKeys();
		int count = keyVec.size();
		// Keys of any other stored type are skipped. Integers go through
		// makeIntegralNumberOfAppropriateSize.
		for (int i = 0; i < count; i++) {
			String key = (String) keyVec.elementAt(i);
			if(stateLoader.isInteger(key)) {
				customized.put(key, makeIntegralNumberOfAppropriateSize(stateLoader.getLong(key)));
			} else if(stateLoader.isFloat(key)) {
				customized.put(key, new Double(stateLoader.getDouble(key)));
			} else if(stateLoader.isString(key)) {
				customized.put(key, stateLoader.getString(key));
			} else if(stateLoader.isDate(key)) {
				customized.put(key, stateLoader.getDate(key));
			}
		}
	}
	
	/**
	 * Removes the customized value for the given key (if there is one).
	 * (This will revert to the default value set by setDefault() if there
	 * is one.)
	 * @param key The key to remove
	 */
	public void remove(String key) {
		Object oldValue = getObject(key);
		customized.remove(key);
		dirtyPreferences.add(this);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Removes all customizations (customized values) from the preferences,
	 * reverting them all to whatever default values are registered.
	 */
	public void removeAll() {
		// Old values are captured before clearing because notifyIfNecessary compares them with the
		// new effective value, which is the default or null. Only keys that were customized are
		// notified.
		Hashtable oldValues = new Hashtable();
		Enumeration keyEnum = customized.keys();
		while(keyEnum.hasMoreElements()) {
			Object key = keyEnum.nextElement();
			oldValues.put(key, customized.get(key));
		}
		customized.clear();
		dirtyPreferences.add(this);
		keyEnum = oldValues.keys();
		while(keyEnum.hasMoreElements()) {
			Object key = keyEnum.nextElement();
			Object oldValue = oldValues.get(key);
			notifyIfNecessary((String)key, oldValue);
		}
	}
	
	/**
	 * Unsets the default for the given key. (The key will no longer
	 * have any default value set.)
	 * @param key The key to remove
	 */
	public void removeDefault(String key) {
		Object oldValue = getObject(key);
		// Not marked dirty: defaults are never saved, so they must be registered again on each
		// run.
		defaults.remove(key);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Removes the given Listener from all keys.
	 * @param l The listener to remove
	 */
	public void removeListener(Listener l) {
		// Keys are copied first because removeListener(l, key) may remove entries from
		// listenersTable while enumerating.
		String[] keys = new String[listenersTable.size()];
		Enumeration e = listenersTable.keys();
		for(int i = 0; i < keys.length; i++) {
			keys[i] = (String) e.nextElement();
		}
		
		for(int i = 0; i < keys.length; i++) {
			removeListener(l, keys[i]);
		}
	}
	
	/**
	 * Removes the given Listener from the given key. If the Listener
	 * was not registered for that key, has no effect.
	 * @param l The listener to remove
	 * @param key The key to remove from
	 */
	public void removeListener(Listener l, String key) {
		Vector v = (Vector) listenersTable.get(key);
		if(v != null) {
			int numListeners = v.size();
			int filledIndex = 0;
			for(int i = 0; i < numListeners; i++) {
				WeakReference ref = (WeakReference) v.elementAt(i);
				Listener listener = (Listener) ref.get();
				if(i != filledIndex) {
					v.setElementAt(ref, filledIndex);
				}
				// Drops every copy of l and any cleared references in the same pass.
				if(listener != null && listener != l) {
					filledIndex++;
				}
			}
			if(filledIndex == 0) {
				listenersTable.remove(key);
			} else {
				v.setSize(filledIndex);
			}
		}
	}
	
	/**
	 * Immediately writes out this Preferences to its store if it has been modified. {@link #savePreferences()}
	 * automatically gets called for all modified Preferences before the application pauses, via
	 * {@link ConcreteApplication#runBeforePause(Runnable)}.
	 */
	public void savePreferences() {
		// Writes only when dirty; a second call without changes does nothing.
		if(dirtyPreferences.contains(this)) {
			byte[] data = PLStateSaver.encodeDataWithRootObject(this).toByteArray();
			Store.writeData(storeName, data);
			dirtyPreferences.remove(this);
		}
	}
	
	public void saveState(PLStateSaver stateSaver) {
		Enumeration keyEnum = customized.keys();
		while(keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();
			Object value = customized.get(key);
			if(value instanceof Byte) {
				stateSaver.set(key, ((Byte)value).byteValue());
			} else if(value instanceof Integer) {
				stateSaver.set(key, ((Integer)value).intValue());
			} else if(value instanceof Long) {
				stateSaver.set(key, ((Long)value).longValue());
			} else if(value instanceof Double) {
				stateSaver.set(key, ((Double)value).doubleValue());
			} else if(value instanceof String) {
				stateSaver.set(key, (String)value);
			} else if(value instanceof Date) {
				stateSaver.set(key, (Date)value);
			} else {
				// The set methods store only the types above, so this branch is reached only if
				// some other path inserts a different type.
				throw new RuntimeException("Somehow, an object of type "+value.getClass()+" made it into the customization table...");
			}
		}
	}
	
	/**
	 * Sets the given key to the given double value. This customizes
	 * any default set for the given key.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void set(String key, double value) {
		Object oldValue = getObject(key);
		customized.put(key, new Double(value));
		dirtyPreferences.add(this);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the given key to the given int value. This customizes
	 * any default set for the given key.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void set(String key, int value) {
		Object oldValue = getObject(key);
		customized.put(key, new Integer(value));
		dirtyPreferences.add(this);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the given key to the given long value. This customizes
	 * any default set for the given key.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void set(String key, long value) {
		Object oldValue = getObject(key);
		customized.put(key, new Long(value));
		dirtyPreferences.add(this);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the given key to the given String value. This customizes
	 * any default set for the given key.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void set(String key, String value) {
		Object oldValue = getObject(key);
		// A null value makes Hashtable.put throw NullPointerException; use remove to clear a key.
		customized.put(key, value);
		dirtyPreferences.add(this);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the given key to the given java.util.Date value. This customizes
	 * any default set for the given key.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void set(String key, Date value) {
		Object oldValue = getObject(key);
		customized.put(key, value);
		dirtyPreferences.add(this);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the given key to the given boolean value. This customizes
	 * any default set for the given key.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void set(String key, boolean value) {
		Object oldValue = getObject(key);
		// Booleans are stored as Byte 1 or 0, so they are saved as integers and read back through
		// getInt.
		customized.put(key, new Byte(value ? (byte)1 : (byte)0));
		dirtyPreferences.add(this);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the default value for the given key to the given double value.
	 * This does not set the value for the key; it merely establishes what
	 * value will be returned by future get calls until the value is
	 * customized with one of the set() calls.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void setDefault(String key, double value) {
		Object oldValue = getObject(key);
		// Defaults do not mark the store dirty, because saveState writes only customized values.
		defaults.put(key, new Double(value));
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the default value for the given key to the given int value.
	 * This does not set the value for the key; it merely establishes what
	 * value will be returned by future get calls until the value is
	 * customized with one of the set() calls.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void setDefault(String key, int value) {
		Object oldValue = getObject(key);
		defaults.put(key, new Integer(value));
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the default value for the given key to the given long value.
	 * This does not set the value for the key; it merely establishes what
	 * value will be returned by future get calls until the value is
	 * customized with one of the set() calls.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void setDefault(String key, long value) {
		Object oldValue = getObject(key);
		defaults.put(key, new Long(value));
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the default value for the given key to the given String value.
	 * This does not set the value for the key; it merely establishes what
	 * value will be returned by future get calls until the value is
	 * customized with one of the set() calls.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void setDefault(String key, String value) {
		Object oldValue = getObject(key);
		defaults.put(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the default value for the given key to the given java.util.Date value.
	 * This does not set the value for the key; it merely establishes what
	 * value will be returned by future get calls until the value is
	 * customized with one of the set() calls.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void setDefault(String key, Date value) {
		Object oldValue = getObject(key);
		defaults.put(key, value);
		notifyIfNecessary(key, oldValue);
	}
	
	/**
	 * Sets the default value for the given key to the given boolean value.
	 * This does not set the value for the key; it merely establishes what
	 * value will be returned by future get calls until the value is
	 * customized with one of the set() calls.
	 * @param key The key to set
	 * @param value The value to set it to
	 */
	public void setDefault(String key, boolean value) {
		Object oldValue = getObject(key);
		defaults.put(key, new Byte(value ? (byte)1 : (byte)0));
		notifyIfNecessary(key, oldValue);
	}
}
