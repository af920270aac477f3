/*
 * Converts loosely typed property values into alignment masks, booleans, numbers, dates, colors,
 * fonts, images, insets, points, rectangles, sizes, strings and vectors; the values can be
 * strings, hashtables of named fields, vectors, boxed numbers or dates. Each kind has a
 * one-argument form that passes a null, zero or false default to a two-argument form. Geometry
 * kinds also have overloads with primitive defaults, used when the object form yields null. Number
 * and geometry conversions funnel into convertToInt, convertToFloat or convertToLong. Textual
 * colors and geometry go through parseNumbersFromString, which leaves its results in the shared
 * static PARSE_RESULTS array for the caller to read straight after the call.
 */
package com.welronix.system;

import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.PropertyList;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class PropertyListFetcher extends PropertyList.DeferredLoadHashtable {
	/**
	 * Scratch buffer for up to four numbers parsed by parseNumbersFromString. Slots past the
	 * returned count still hold values from an earlier parse, so readers use only the first count
	 * entries or overwrite the rest first, as the insets and three-number color paths do.
	 */
	private static final float[] PARSE_RESULTS = new float[4];
	
	/**
	 * Every member is static, and the private constructor keeps the class from being instantiated.
	 */
	private PropertyListFetcher() {
	}

	public static int convertToAlignment(Object value) {
		return convertToAlignment(value, 0);
	}
	/**
	 * Starts from defaultAlignment and replaces only the bits of the axis each recognised word
	 * belongs to. For example, "TOP" keeps the default's horizontal bits and swaps its vertical
	 * ones. Unrecognised words and value types other than String or Vector return the default
	 * unchanged.
	 */
	public static int convertToAlignment(Object value, int defaultAlignment) {
		int alignment = defaultAlignment;

		// 0x03 holds the horizontal alignment bits, 0x30 the vertical ones
		if (value instanceof String) {
			String alignStr = (String) value;
			int alignValue = convertToAlignment(alignStr);
			// The axis test picks which mask to clear; a word matching neither axis leaves
			// alignment untouched, even though its value would be 0 anyway.
			if (isHorizontalAlignment(alignStr))
				alignment = (alignment & ~AnchorAlignment.HORIZONTAL_MASK) | alignValue;
			else if (isVerticalAlignment(alignStr))
				alignment = (alignment & ~AnchorAlignment.VERTICAL_MASK) | alignValue;
		} else if (value instanceof Vector) {
			Vector vec = (Vector) value;
			int i, n = vec.size();
			// Elements are applied in order, so a later word on the same axis overrides an earlier
			// one: {"LEFT", "TOP", "RIGHT"} ends with RIGHT and TOP. Non-String elements are
			// skipped.
			for (i = 0; i < n; i++) {
				Object obj = vec.elementAt(i);
				if (obj instanceof String) {
					String alignStr = (String) obj;
					int alignValue = convertToAlignment(alignStr);
					if (isHorizontalAlignment(alignStr))
						alignment = (alignment & ~AnchorAlignment.HORIZONTAL_MASK) | alignValue;
					else if (isVerticalAlignment(alignStr))
						alignment = (alignment & ~AnchorAlignment.VERTICAL_MASK) | alignValue;
				}
			}
		}

		return alignment;
	}
	/**
	 * Maps one alignment word, in any case, to its AnchorAlignment constant, or 0 when the word is
	 * unknown.
	 */
	private static int convertToAlignment(String alignStr) {
		// Interning lets the == comparisons below match the string literals, which are interned
		// themselves; without it every comparison would fail and the result would always be 0.
		alignStr = alignStr.toUpperCase().intern();

		return alignStr == "LEFT" ? AnchorAlignment.LEFT :
			alignStr == "RIGHT" ? AnchorAlignment.RIGHT :
				alignStr == "HCENTER" ? AnchorAlignment.HCENTER :
					alignStr == "TOP" ? AnchorAlignment.TOP :
						alignStr == "BOTTOM" ? AnchorAlignment.BOTTOM :
							alignStr == "VCENTER" ? AnchorAlignment.VCENTER :
								0;
	}
	
	public static boolean convertToBoolean(Object value) {
		return convertToBoolean(value, false);
	}
	/**
	 * Null gives the default. The words true/yes and false/no are matched ignoring case.
	 */
	public static boolean convertToBoolean(Object value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof String) {
			String str = (String) value;
			if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("yes"))
				return true;
			if (str.equalsIgnoreCase("false") || str.equalsIgnoreCase("no"))
				return false;
		}
		// Anything else is read as an int and counts as true when non-zero. "2" gives true, Double
		// 0.5 truncates to 0 and gives false, and an unparsable string like "maybe" keeps the
		// default through the 1/0 fallback.
		return convertToInt(value, defaultValue ? 1 : 0) != 0;
	}
	
	public static RGBAColor convertToColor(Object value) {
		return convertToColor(value, null);
	}
	/**
	 * Accepts a table of h/s/v/a or r/g/b/a fields, a string of three or four numbers, or any
	 * other value read as an int. Components above 1 are taken as 0–255 and divided by 255.
	 */
	public static RGBAColor convertToColor(Object value, RGBAColor defaultColor) {
		RGBAColor color = defaultColor;
		if (value == null) {
			// leave color = defaultColor
		} else if (value instanceof Hashtable) {
			float h, s, v, r, g, b, a;
			Hashtable colorTable = (Hashtable) value;
			// The presence of an "h" key alone selects HSV. Missing fields convert to 0, so a
			// table without "a" gives a fully transparent color.
			if (colorTable.containsKey("h")) { 
				h = convertToFloat(colorTable.get("h"));
				s = convertToFloat(colorTable.get("s"));
				v = convertToFloat(colorTable.get("v"));
				a = convertToFloat(colorTable.get("a"));
				if (a > 1)
					a /= 255f;
				color = RGBAColor.createRGBAColorFromHSV(h, s, v, a);
			} else {
				r = convertToFloat(colorTable.get("r"));
				g = convertToFloat(colorTable.get("g"));
				b = convertToFloat(colorTable.get("b"));
				a = convertToFloat(colorTable.get("a"));
				// One component above 1 scales all four. {r:255, g:128, b:0, a:255} becomes (1,
				// about 0.502, 0, 1).
				if (r > 1 || g > 1 || b > 1 || a > 1)
					color = new RGBAColor(r / 255f, g / 255f, b / 255f, a / 255f); 
				else
					color = new RGBAColor(r, g, b, a); 
			}
		} else if (value instanceof String) {
			// Fewer than three numbers, for example "12 34", keep the default color.
			int numFound = parseNumbersFromString((String) value);
			if (numFound < 3) {
				// leave color = defaultColor
			} else {
				if (numFound < 4) {
					if (PARSE_RESULTS[0] > 1 || PARSE_RESULTS[1] > 1 || PARSE_RESULTS[2] > 1) {		
						PARSE_RESULTS[0] /= 255f;
						PARSE_RESULTS[1] /= 255f;
						PARSE_RESULTS[2] /= 255f;
					}
					// With three numbers the alpha comes from defaultColor, so this path needs a
					// non-null default to avoid a NullPointerException. It also overwrites
					// whatever stale value sat in slot 3.
					PARSE_RESULTS[3] = defaultColor.getAlpha();
				} else {
					if (PARSE_RESULTS[0] > 1 || PARSE_RESULTS[1] > 1 || PARSE_RESULTS[2] > 1 || PARSE_RESULTS[3] > 1) {		
						PARSE_RESULTS[0] /= 255f;
						PARSE_RESULTS[1] /= 255f;
						PARSE_RESULTS[2] /= 255f;
						PARSE_RESULTS[3] /= 255f;							
					}
				}
				color = new RGBAColor(PARSE_RESULTS[0], PARSE_RESULTS[1], PARSE_RESULTS[2], PARSE_RESULTS[3]);
			}
		} else {
			// Other types, such as Integer, Long or Boolean, go through convertToInt and the
			// RGBAColor int constructor; an unconvertible value becomes 0.
			int val = convertToInt(value, 0);
			color = new RGBAColor(val);
		}
		return color;
	}
	
	public static Date convertToDate(Object value) {
		return convertToDate(value, null);
	}
	/**
	 * A Date is returned as the same instance. Other values are read as milliseconds through
	 * convertToLong, so "1000" gives a Date one second after the epoch.
	 */
	public static Date convertToDate(Object value, Date defaultDate) {
		Date date = defaultDate;
		if (value == null) {
			// leave date as default
		} else if (value instanceof Date) {
			date = (Date) value;
		} else {
			// Long.MIN_VALUE serves as a failure marker, so an input whose value is exactly
			// Long.MIN_VALUE is also treated as unconvertible and yields the default.
			long longValue = convertToLong(value, Long.MIN_VALUE);
			if (longValue == Long.MIN_VALUE) {
				// leave date as default
			} else {
				date = new Date(longValue);
			}
		}
		return date;
	}
	
	public static double convertToDouble(Object value) {
		return convertToDouble(value, 0);
	}
	/**
	 * Boxed numbers widen directly, Boolean maps to 1 or 0, and Date uses its millisecond time.
	 * Any other non-null object is parsed from its toString form. Null or an unparsable string
	 * returns defaultValue.
	 */
	public static double convertToDouble(Object value, double defaultValue) {
		double result = defaultValue;

		if (value instanceof Long)
			result = ((Long)value).longValue();
		else if (value instanceof Integer)
			result = ((Integer)value).intValue();
		else if (value instanceof Short)
			result = ((Short)value).shortValue();
		else if (value instanceof Byte)
			result = ((Byte)value).byteValue();
		else if (value instanceof Float)
			result = ((Float)value).floatValue();
		else if (value instanceof Double)
			result = ((Double)value).doubleValue();
		else if (value instanceof Boolean)
			result = ((Boolean)value).booleanValue() ? 1.0d : 0.0d;
		else if (value instanceof Date)
			result = ((Date)value).getTime();
		else if (value != null) {
			String strVal = value.toString();
			try {
				// Double.parseDouble also accepts forms like "NaN" or "1e3", so those strings
				// succeed here even though isNumeric does not treat "e" as part of a number.
				result = Double.parseDouble(strVal);
			} catch (NumberFormatException e) {
				result = defaultValue;
			}
		}

		return result;
	}

	public static float convertToFloat(Object value) {
		return convertToFloat(value, 0);
	}
	/**
	 * Same dispatch as convertToDouble but narrowed to float. Large Long or Date values may lose
	 * precision in the conversion.
	 */
	public static float convertToFloat(Object value, float defaultValue) {
		float result = defaultValue;

		if (value instanceof Long)
			result = ((Long)value).longValue();
		else if (value instanceof Integer)
			result = ((Integer)value).intValue();
		else if (value instanceof Short)
			result = ((Short)value).shortValue();
		else if (value instanceof Byte)
			result = ((Byte)value).byteValue();
		else if (value instanceof Float)
			result = ((Float)value).floatValue();
		else if (value instanceof Double)
			result = ((Double)value).floatValue();
		else if (value instanceof Boolean)
			result = ((Boolean)value).booleanValue() ? 1f : 0f;
		else if (value instanceof Date)
			result = ((Date)value).getTime();
		else if (value != null) {
			String strVal = value.toString();
			try {
				result = Float.parseFloat(strVal);
			} catch (NumberFormatException e) {
				result = defaultValue;
			}
		}

		return result;
	}

	public static ConcreteFont convertToFont(Object value) {
		return convertToFont(value, null);
	}
	/**
	 * A string is passed whole to ConcreteFont.getFont; a table supplies "face" and "size", with a
	 * missing size read as 0. Other value types keep the default.
	 */
	public static ConcreteFont convertToFont(Object value, ConcreteFont defaultFont) {
		ConcreteFont font = defaultFont;
		if (value == null) {
			// leave font = defaultFont
		} else if (value instanceof String) {
			font = ConcreteFont.getFont((String)value);
		} else if (value instanceof Hashtable) {
			Hashtable fontTable = (Hashtable)value;
			String face = convertToString(fontTable.get("face"));
			int size = convertToInt(fontTable.get("size"));
			font = ConcreteFont.getFont(face, size);
			// Only the table branch falls back to the default when no font is found; a string
			// lookup returns whatever getFont gives, including null.
			if (font == null)
				font = defaultFont;
		}
		return font; 
	}

	public static Image convertToImage(Object value) {
		return convertToImage(value, null);
	}
	/**
	 * Any non-null value except an empty string is used as an image name through its toString
	 * form, so an Integer 5 looks up the image named "5".
	 */
	public static Image convertToImage(Object value, Image defaultImage) {
		String imageName = convertToString(value);
		return imageName != null ? Image.getImage(imageName) : defaultImage;
	}

	public static Insets convertToInsets(Object value) {
		return convertToInsets(value, null);
	}
	/**
	 * The object form returns null when no insets can be built, and only then are the four
	 * primitive defaults wrapped in an Insets.Float. The int overload below does the same with
	 * Insets.Int.
	 */
	public static Insets convertToInsets(Object value, float defaultLeft, float defaultRight, float defaultTop, float defaultBottom) {
		Insets insets = convertToInsets(value, null);
		if (insets == null)
			insets = new Insets.Float(defaultLeft, defaultRight, defaultTop, defaultBottom);
		return insets;
	}
	public static Insets convertToInsets(Object value, int defaultLeft, int defaultRight, int defaultTop, int defaultBottom) {
		Insets insets = convertToInsets(value, null);
		if (insets == null)
			insets = new Insets.Int(defaultLeft, defaultRight, defaultTop, defaultBottom);
		return insets;
	}
	/**
	 * Values other than a Hashtable or String, and strings with no numbers, return defaultInsets
	 * unchanged.
	 */
	public static Insets convertToInsets(Object value, Insets defaultInsets) {
		Insets insets = defaultInsets;
		if (value instanceof Hashtable) {
			Hashtable insetsTable = (Hashtable)value;
			Object left = insetsTable.get("left");
			Object right = insetsTable.get("right");
			Object top = insetsTable.get("top");
			Object bottom = insetsTable.get("bottom");
			// One Float or Double field makes all four fields float; otherwise they are read as
			// ints, with missing keys becoming 0.
			boolean anyIsFloat = isFloat(left) || isFloat(right) || isFloat(top) || isFloat(bottom) || isDouble(left) || isDouble(right) || isDouble(top) || isDouble(bottom);
			
			if (anyIsFloat) {
				float leftFloat = convertToFloat(left, 0f);
				float rightFloat = convertToFloat(right, 0f);
				float topFloat = convertToFloat(top, 0f);
				float bottomFloat = convertToFloat(bottom, 0f);
				insets = new Insets.Float(leftFloat, rightFloat, topFloat, bottomFloat);
			} else {
				int leftInt = convertToInt(left, 0);
				int rightInt = convertToInt(right, 0);
				int topInt = convertToInt(top, 0);
				int bottomInt = convertToInt(bottom, 0);
				insets = new Insets.Int(leftInt, rightInt, topInt, bottomInt);
			}
		} else if (value instanceof String) {
			int count = parseNumbersFromString((String)value);
			if (count >= 1) {
				float[] floats = PARSE_RESULTS;
				// The numbers follow the CSS shorthand order top, right, bottom, left: x is top, y
				// right, z bottom and w left. Missing sides are copied from their opposites, so "4
				// 8" gives top 4, right 8, bottom 4, left 8, and "5" gives 5 on every side.
				float x = floats[0], y = floats[1], z = floats[2], w = floats[3];
				if (count == 1) {
					y = x;
				}
				if (count < 3) {
					z = x;
				}
				if (count < 4) {
					w = y;
				}
												
				// Whole numbers select Insets.Int, so "2 3.5" gives an Insets.Float. The
				// constructor arguments are ordered left, right, top, bottom.
				boolean areInts = (int)x == x && (int)y == y && (int)z == z && (int)w == w;
				
				if (areInts)
					insets = new Insets.Int((int)w, (int)y, (int)x, (int)z);
				else
					insets = new Insets.Float(w, y, x, z);
			}
		}
		return insets;
	}
	
	public static int convertToInt(Object value) {
		return convertToInt(value, 0);
	}
	/**
	 * Long and Date values are narrowed by an int cast, which keeps only the low 32 bits. Float
	 * and Double values truncate toward zero. Strings must be plain integers, so "3.5" fails
	 * Integer.parseInt and returns the default.
	 */
	public static int convertToInt(Object value, int defaultValue) {
		int result = defaultValue;

		if (value instanceof Integer)
			result = ((Integer)value).intValue();
		else if (value instanceof Long)
			result = (int)((Long)value).longValue();
		else if (value instanceof Short)
			result = ((Short)value).shortValue();
		else if (value instanceof Byte)
			result = ((Byte)value).byteValue();
		else if (value instanceof Float)
			result = (int)((Float)value).floatValue();
		else if (value instanceof Double)
			result = (int)((Double)value).doubleValue();
		else if (value instanceof Boolean)
			result = ((Boolean)value).booleanValue() ? 1 : 0;
		else if (value instanceof Date)
			result = (int)((Date)value).getTime();
		else if (value != null) {
			String strVal = value.toString();
			try {
				result = Integer.parseInt(strVal);
			} catch (NumberFormatException e) {
				result = defaultValue;
			}
		}

		return result;
	}

	public static long convertToLong(Object value) {
		return convertToLong(value, 0);
	}
	/**
	 * Same dispatch as convertToInt but without narrowing. Float and Double values are truncated
	 * toward zero.
	 */
	public static long convertToLong(Object value, long defaultValue) {
		long result = defaultValue;

		if (value instanceof Long)
			result = ((Long)value).longValue();
		else if (value instanceof Integer)
			result = ((Integer)value).longValue();
		else if (value instanceof Short)
			result = ((Short)value).longValue();
		else if (value instanceof Byte)
			result = ((Byte)value).longValue();
		else if (value instanceof Float)
			result = (long)((Float)value).floatValue();
		else if (value instanceof Double)
			result = (long)((Double)value).doubleValue();
		else if (value instanceof Boolean)
			result = ((Boolean)value).booleanValue() ? 1L : 0L;
		else if (value instanceof Date)
			result = ((Date)value).getTime();
		else if (value != null) {
			String strVal = value.toString();
			try {
				result = Long.parseLong(strVal);
			} catch (NumberFormatException e) {
				result = defaultValue;
			}
		}

		return result;
	}

	public static Point convertToPoint(Object value) {
		return convertToPoint(value, null);
	}
	public static Point convertToPoint(Object value, float defaultX, float defaultY) {
		Point point = convertToPoint(value, null);
		
		if (point == null)
			point = new Point.Float(defaultX, defaultY);
		
		return point;
	}
	public static Point convertToPoint(Object value, int defaultX, int defaultY) {
		Point point = convertToPoint(value, null);
		
		if (point == null)
			point = new Point.Int(defaultX, defaultY);
		
		return point;
	}
	/**
	 * A table's "x" and "y" become float coordinates if either is a Float or Double, and ints
	 * otherwise. A string needs at least two numbers; any extras are ignored. Other types keep the
	 * default.
	 */
	public static Point convertToPoint(Object value, Point defaultPoint) {
		Point point = defaultPoint;
		if (value instanceof Hashtable) {
			Hashtable rectTable = (Hashtable)value;
			Object x = rectTable.get("x");
			Object y = rectTable.get("y");
			boolean anyIsFloat = isFloat(x) || isFloat(y) || isDouble(x) || isDouble(y);
			
			if (anyIsFloat) {
				float xFloat = convertToFloat(x, 0f);
				float yFloat = convertToFloat(y, 0f);
				point = new Point.Float(xFloat, yFloat);
			} else {
				int xInt = convertToInt(x, 0);
				int yInt = convertToInt(y, 0);
				point = new Point.Int(xInt, yInt);
			}
		} else if (value instanceof String) {
			int count = parseNumbersFromString((String)value);
			if (count < 2)
				point = defaultPoint;
			else {
				float x = PARSE_RESULTS[0], y = PARSE_RESULTS[1];
								
				// "3 4" yields Point.Int(3, 4), while "3 4.5" yields a Point.Float.
				boolean areInts = (int)x == x && (int)y == y;
				
				if (areInts)
					point = new Point.Int((int)x, (int)y);
				else
					point = new Point.Float(x, y);
			}
		}
			
		return point;
	}

	public static Rect convertToRect(Object value) {
		return convertToRect(value, null);
	}
	public static Rect convertToRect(Object value, float defaultX, float defaultY, float defaultW, float defaultH) {
		Rect rect = convertToRect(value, null);
		
		if (rect == null)
			rect = new Rect.Float(defaultX, defaultY, defaultW, defaultH);
		
		return rect;
	}
	public static Rect convertToRect(Object value, int defaultX, int defaultY, int defaultW, int defaultH) {
		Rect rect = convertToRect(value, null);
		
		if (rect == null)
			rect = new Rect.Int(defaultX, defaultY, defaultW, defaultH);
		
		return rect;
	}
	/**
	 * Uses table keys x, y, w and h, with the same float-or-int rule as points. A string must
	 * supply all four numbers in the order x, y, w, h, so "0 0 10" keeps the default.
	 */
	public static Rect convertToRect(Object value, Rect defaultRect) {
		Rect rect = defaultRect;
		if (value instanceof Hashtable) {
			Hashtable rectTable = (Hashtable)value;
			Object x = rectTable.get("x");
			Object y = rectTable.get("y");
			Object w = rectTable.get("w");
			Object h = rectTable.get("h");
			boolean anyIsFloat = isFloat(x) || isFloat(y) || isFloat(w) || isFloat(h) || isDouble(x) || isDouble(y) || isDouble(w) || isDouble(h);
			
			if (anyIsFloat) {
				float xFloat = convertToFloat(x, 0f);
				float yFloat = convertToFloat(y, 0f);
				float wFloat = convertToFloat(w, 0f);
				float hFloat = convertToFloat(h, 0f);
				rect = new Rect.Float(xFloat, yFloat, wFloat, hFloat);
			} else {
				int xInt = convertToInt(x, 0);
				int yInt = convertToInt(y, 0);
				int wInt = convertToInt(w, 0);
				int hInt = convertToInt(h, 0);
				rect = new Rect.Int(xInt, yInt, wInt, hInt);
			}
		} else if (value instanceof String) {
			int count = parseNumbersFromString((String)value);
			if (count < 4)
				rect = defaultRect;
			else {
				float x = PARSE_RESULTS[0], y = PARSE_RESULTS[1], w = PARSE_RESULTS[2], h = PARSE_RESULTS[3];
								
				boolean areInts = (int)x == x && (int)y == y && (int)w == w && (int)h == h;
				
				if (areInts)
					rect = new Rect.Int((int)x, (int)y, (int)w, (int)h);
				else
					rect = new Rect.Float(x, y, w, h);
			}
		}
			
		return rect;
	}

	public static Size convertToSize(Object value) {
		return convertToSize(value, null);
	}
	public static Size convertToSize(Object value, float defaultWidth, float defaultHeight) {
		Size size = convertToSize(value, null);
		
		if (size == null)
			size = new Size.Float(defaultWidth, defaultHeight);
		
		return size;
	}
	public static Size convertToSize(Object value, int defaultWidth, int defaultHeight) {
		Size size = convertToSize(value, null);
		
		if (size == null)
			size = new Size.Int(defaultWidth, defaultHeight);
		
		return size;
	}
	/**
	 * Uses table keys "w" and "h". A string needs at least two numbers, read as width then height;
	 * a third or fourth number is ignored.
	 */
	public static Size convertToSize(Object value, Size defaultSize) {
		Size size = defaultSize;
		if (value instanceof Hashtable) {
			Hashtable rectTable = (Hashtable)value;
			Object w = rectTable.get("w");
			Object h = rectTable.get("h");
			boolean anyIsFloat = isFloat(w) || isFloat(h) || isDouble(w) || isDouble(h);
			
			if (anyIsFloat) {
				float wFloat = convertToFloat(w, 0f);
				float hFloat = convertToFloat(h, 0f);
				size = new Size.Float(wFloat, hFloat);
			} else {
				int wInt = convertToInt(w, 0);
				int hInt = convertToInt(h, 0);
				size = new Size.Int(wInt, hInt);
			}
		} else if (value instanceof String) {
			int count = parseNumbersFromString((String)value);
			if (count < 2)
				size = defaultSize;
			else {
				float w = PARSE_RESULTS[0], h = PARSE_RESULTS[1];
								
				boolean areInts = (int)w == w && (int)h == h;
				
				if (areInts)
					size = new Size.Int((int)w, (int)h);
				else
					size = new Size.Float(w, h);
			}
		}
			
		return size;
	}

	public static String convertToString(Object value) {
		return convertToString(value, null);
	}
	/**
	 * An empty string is treated like null and gives the default. Any other object is returned
	 * through its toString form.
	 */
	public static String convertToString(Object value, String defaultString) {
		if (value instanceof String && ((String)value).length() == 0)
			value = null;
		return value == null ? defaultString : value.toString();
	}

	public static Vector convertToVector(Object value) {
		return convertToVector(value, null);
	}
	/**
	 * A non-empty Vector is returned as the same instance, and an empty one gives the default. Any
	 * other non-null value is wrapped in a new one-element Vector.
	 */
	public static Vector convertToVector(Object value, Vector defaultVector) {
		Vector vector = defaultVector;

		if (value == null) {
			// leave vector = defaultVector;
		} else if (value instanceof Vector) {
			vector = (Vector) value;
			if (vector.size() == 0)
				vector = defaultVector;
		} else {
			vector = new Vector();
			vector.addElement(value);
		}

		return vector;
	}

	private static boolean isDouble(Object object) {
		return object != null && object instanceof Double;
	}

	private static boolean isFloat(Object object) {
		return object != null && object instanceof Float;
	}

	/**
	 * Matches LEFT, RIGHT or HCENTER in any case; null gives false.
	 */
	private static boolean isHorizontalAlignment(String alignStr) {
		return alignStr != null && alignStr.equalsIgnoreCase("LEFT") ? true : 
			alignStr != null && alignStr.equalsIgnoreCase("RIGHT") ? true :
				alignStr != null && alignStr.equalsIgnoreCase("HCENTER");
	}
	
	/**
	 * A value counts as a number when two different defaults give the same result, so null and
	 * "abc" fail. "NaN" also fails because NaN never equals itself. A Boolean passes because it
	 * converts to 1 or 0.
	 */
	public static boolean isNumber(Object value) {
		// a value counts as a number if its conversion does not fall back to the default
		return convertToDouble(value, 1.0f) == convertToDouble(value, 0.0f);
	}
	
	/**
	 * Only digits, '.' and '-' can form a number run, so "+5" reads as 5 and "1e5" splits into the
	 * runs "1" and "5".
	 */
	private final static boolean isNumeric(char ch) {
		return ch >= '0' && ch <= '9' || ch == '.' || ch == '-';
	}

	private static boolean isVerticalAlignment(String alignStr) {
		return alignStr != null && alignStr.equalsIgnoreCase("TOP") ? true : 
			alignStr != null && alignStr.equalsIgnoreCase("BOTTOM") ? true :
				alignStr != null && alignStr.equalsIgnoreCase("VCENTER");
	}

	/**
	 * Scans for up to four runs of numeric characters and parses each as a float into
	 * PARSE_RESULTS, returning how many were stored. "rgb(255, 0, 0)" gives 3 with 255, 0 and 0 in
	 * the first slots.
	 */
	private static int parseNumbersFromString(String str) {
		int max = 4;
		int num = 0;
		final int N = str.length();
		int pos = 0;
		while (num < max) {
			int start, end, d;
			for (d = pos; d < N; d++)
				if (isNumeric(str.charAt(d)))
					break;
			// The end of the string was reached before another run began, so only the numbers
			// found so far are reported.
			if (d >= N) {
				return num;
			}
			start = d;
			for (d++; d < N; d++)
				if (!isNumeric(str.charAt(d)))
					break;
			end = d;
			try {
				PARSE_RESULTS[num] = Float.parseFloat(str.substring(start, end));
			} catch (NumberFormatException e) {
				// A run that is not a valid float, such as "-" or "1.2.3", is discarded and its
				// slot reused. "1-2" forms one run that fails to parse, so it contributes nothing.
				num--;
			}
			num++;
			// skip the separator that ended this number
			pos = d + 1;
		}
		return max;
	}
}
