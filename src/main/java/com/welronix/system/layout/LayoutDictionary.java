/*
 * Typed access to a hashtable of parsed property-list values. Each typed getter reads the raw
 * entry with get and passes it with a default to a PropertyListFetcher converter; overloads
 * without a default pass null, zero or false. Dotted names reach into nested dictionaries through
 * getChildDictionary. getMergedDictionary combines this dictionary with a defaults dictionary. A
 * shared empty instance is returned by lookups that were asked never to return null.
 */
package com.welronix.system.layout;

import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.PropertyList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Date;
import java.util.Vector;

/**
 * LayoutDictionary is a Hashtable that is also aware of how Concrete structures
 * its layouts. In particular, unlike <code>java.util.Hashtable</code>, you
 * can ask for a child dictionary with a key like "text.color" and get to a sub-table.
 * In general, you should use the typed <code>get*</code> methods available in LayoutDictionary
 * to interact with any hashtable you get from Layout instead of directly accessing
 * it, as they convert the stored values for you.
 *
 */
public class LayoutDictionary extends PropertyList.DeferredLoadHashtable {
	/**
	 * One instance is handed out by every lookup that asks for an empty result instead of null, so
	 * put throws to stop one caller's writes from showing up in everyone else's lookups.
	 */
	static final LayoutDictionary SHARED_EMPTY_DICTIONARY = new LayoutDictionary() {
		public Object put(Object key, Object value) {
			throw new UnsupportedOperationException("This layout dictionary is immutable.");
		}
	};

	public LayoutDictionary() {
	}
	/**
	 * The capacity goes straight to the superclass table, so callers that know the entry count up
	 * front can avoid rehashing while filling it.
	 */
	public LayoutDictionary(int initialSize) {
		super(initialSize);
	}

	public int getAlignment(String name) {
		return getAlignment(name, 0);
	}

	/**
	 * Get the specified entry as an alignment.
	 */
	public int getAlignment(String name, int defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToAlignment(value, defaultValue);
	}

	public boolean getBoolean(String name) {
		return getBoolean(name, false);
	}

	/**
	 * Get the specified entry as a boolean.
	 */
	public boolean getBoolean(String name, boolean defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToBoolean(value, defaultValue);
	}
	
	/**
	 * The whole name is tried as a direct key first, so a key that itself contains dots wins over
	 * a nested path. A null name is treated as not found and follows the same create rule as a
	 * missing entry.
	 */
	public LayoutDictionary getChildDictionary(String name, boolean create) {
		if (name == null)
			return create ? SHARED_EMPTY_DICTIONARY : null;
		
		LayoutDictionary child = getDictionary(name, false);
		if (child == null) {
			// Only the first dot splits the name, and the remainder recurses. For example,
			// "text.color" with no direct key looks up "text" here, then "color" inside it;
			// "a.b.c" resolves "a", then "b.c" within it.
			int dot = name.indexOf('.');
			if (dot >= 0) {
				LayoutDictionary parent = getDictionary(name.substring(0, dot).intern(), false);
				if (parent != null)
					return parent.getChildDictionary(name.substring(dot + 1).intern(), create);
			}
			// Reached when there is no dot, or when the prefix is missing or is not a dictionary.
			return create ? SHARED_EMPTY_DICTIONARY : null;
		}
		return child;
	}

	public RGBAColor getColor(String name) {
		return getColor(name, null);
	}

	/**
	 * Get the specified entry as a color.
	 */
	public RGBAColor getColor(String name, RGBAColor defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToColor(value, defaultValue);
	}

	public Date getDate(String name) {
		return getDate(name, null);
	}

	public Date getDate(String name, Date defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToDate(value, defaultValue);
	}
	
	public LayoutDictionary getDictionary(String name) {
		return getDictionary(name, false);
	}
	/**
	 * A missing entry gives the shared empty dictionary or null, depending on emptyIfMissing. An
	 * entry that holds some other type gives null in both cases.
	 */
	public LayoutDictionary getDictionary(String name, boolean emptyIfMissing) {
		Object dictionary = get(name);
		if (dictionary == null)
			return emptyIfMissing ? SHARED_EMPTY_DICTIONARY : null;
		if (dictionary instanceof LayoutDictionary)
			return (LayoutDictionary) dictionary;
		else
			return null;
	}

	public double getDouble(String name) {
		return getDouble(name, 0);
	}

	/**
	 * Get the specified entry as a double.
	 */
	public double getDouble(String name, double defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToDouble(value, defaultValue);
	}

	public float getFloat(String name) {
		return getFloat(name, 0);
	}

	/**
	 * Get the specified entry as a float.
	 */
	public float getFloat(String name, float defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToFloat(value, defaultValue);
	}

	public ConcreteFont getFont(String name) {
		return getFont(name, null);
	}

	public ConcreteFont getFont(String name, ConcreteFont defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToFont(value, defaultValue);
	}

	public Image getImage(String name) {
		return getImage(name, null);
	}

	public Image getImage(String name, Image defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToImage(value, defaultValue);
	}

	public Insets getInsets(String name) {
		return getInsets(name, null);
	}
	
	public Insets getInsets(String name, float top, float right, float bottom, float left) {
		Object value = get(name);
		return PropertyListFetcher.convertToInsets(value, top, right, bottom, left);
	}

	public Insets getInsets(String name, int top, int right, int bottom, int left) {
		Object value = get(name);
		return PropertyListFetcher.convertToInsets(value, top, right, bottom, left);
	}

	public Insets getInsets(String name, Insets defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToInsets(value, defaultValue);
	}

	public int getInt(String name) {
		return getInt(name, 0);
	}

	public int getInt(String name, int defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToInt(value, defaultValue);
	}

	public long getLong(String name) {
		return getLong(name, 0);
	}

	public long getLong(String name, long defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToLong(value, defaultValue);
	}

	/**
	 * With null defaults, this dictionary is returned unchanged rather than wrapped. Otherwise a
	 * new InheritanceLayoutDictionary is built over both on each call, so the result is not
	 * cached.
	 */
	public LayoutDictionary getMergedDictionary(LayoutDictionary defaults) {
		if (defaults != null)
			return new InheritanceLayoutDictionary(this, defaults);
		return this;
	}

	public Point getPoint(String name) {
		return getPoint(name, null);
	}
	
	public Point getPoint(String name, float defaultX, float defaultY) {
		Object value = get(name);
		return PropertyListFetcher.convertToPoint(value, defaultX, defaultY);
	}

	public Point getPoint(String name, int defaultX, int defaultY) {
		Object value = get(name);
		return PropertyListFetcher.convertToPoint(value, defaultX, defaultY);
	}

	public Point getPoint(String name, Point defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToPoint(value, defaultValue);
	}

	public Rect getRect(String name) {
		return getRect(name, null);
	}
	
	public Rect getRect(String name, float defaultX, float defaultY, float defaultWidth, float defaultHeight) {
		Object value = get(name);
		return PropertyListFetcher.convertToRect(value, defaultX, defaultY, defaultWidth, defaultHeight);
	}

	public Rect getRect(String name, int defaultX, int defaultY, int defaultWidth, int defaultHeight) {
		Object value = get(name);
		return PropertyListFetcher.convertToRect(value, defaultX, defaultY, defaultWidth, defaultHeight);
	}

	public Rect getRect(String name, Rect defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToRect(value, defaultValue);
	}

	public Size getSize(String name) {
		return getSize(name, null);
	}
	
	public Size getSize(String name, float defaultWidth, float defaultHeight) {
		Object value = get(name);
		return PropertyListFetcher.convertToSize(value, defaultWidth, defaultHeight);
	}

	public Size getSize(String name, int defaultWidth, int defaultHeight) {
		Object value = get(name);
		return PropertyListFetcher.convertToSize(value, defaultWidth, defaultHeight);
	}

	public Size getSize(String name, Size defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToSize(value, defaultValue);
	}

	public String getString(String name) {
		return getString(name, null);
	}

	/**
	 * Get the specified entry as a string.
	 */
	public String getString(String name, String defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToString(value, defaultValue);
	}

	public Vector getVector(String name) {
		return getVector(name, null);
	}

	public Vector getVector(String name, Vector defaultValue) {
		Object value = get(name);
		return PropertyListFetcher.convertToVector(value, defaultValue);
	}

	/**
	 * The entry is converted twice with different defaults, and the results can only agree when
	 * the converter produced a real value rather than falling back. A missing entry yields 1 and
	 * 0, so the answer is false; an Integer 5 yields 5 both times, so the answer is true. A value
	 * that converts to NaN also reports false, because NaN never equals itself.
	 */
	public boolean isNumber(String name) {
		return getDouble(name, 1) == getDouble(name, 0);
	}
}
