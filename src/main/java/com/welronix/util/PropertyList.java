/*
 * Parses a binary property list held in memory into Java objects: Integer or Long, Float or
 * Double, Boolean, Date, byte arrays, Strings, Vectors and String-keyed Hashtables. Each
 * constructor gathers the bytes and calls init, which checks the header, reads the trailer and
 * offset table, then decodes the root through loadObject. loadObject follows object references
 * recursively and caches each result by object number, so shared objects decode once. With
 * deferred loading, dictionary values become placeholders that a DeferredLoadHashtable realizes on
 * first get, so the buffers stay alive after construction.
 */
package com.welronix.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reader for binary property lists ("bplist00").
 */
public class PropertyList {
	public PropertyList(InputStream stream) throws IOException {
		this(stream, false);
	}

	public PropertyList(InputStream stream, boolean deferObjectLoading) throws IOException {
		this.deferObjectLoading = deferObjectLoading;
		// Starts at 16 KB and doubles whenever full; a 20000-byte stream fills 16384, grows to
		// 32768 and stops when read returns -1. Only the first offset bytes are valid, so that
		// count, not the array length, goes to init.
		byte[] data = new byte[16384];
		int offset = 0;
		int amountRead = 0;
		do {
			if (data.length == offset) {
				byte[] newData = new byte[data.length * 2];
				System.arraycopy(data, 0, newData, 0, offset);
				data = newData;
			}
			amountRead = stream.read(data, offset, data.length - offset);
			if (amountRead >= 0) {
				offset += amountRead;
			}
		} while (amountRead >= 0);
		// The stream is closed once fully read, so callers cannot reuse it.
		stream.close();

		init(data, offset);
	}

	public PropertyList(InputStream stream, long size, boolean deferObjectLoading) throws IOException {
		this.deferObjectLoading = deferObjectLoading;
		// Expects exactly size bytes; the loop stops at size or at end of stream, and a short
		// stream throws after closing.
		byte[] data = new byte[(int) size];
		int offset = 0;
		int amountRead = 0;
		do {
			amountRead = stream.read(data, offset, (int) (size - offset));
			if (amountRead >= 0) {
				offset += amountRead;
			}
		} while (amountRead >= 0 && offset < size);
		stream.close();

		if (size != offset) {
			throw new IOException("InputStream ended sooner than expected!");
		}

		init(data, size);
	}

	public PropertyList(byte[] data) throws IOException {
		init(data, data.length);
	}

	public PropertyList(byte[] data, long size, boolean deferObjectLoading) throws IOException {
		this.deferObjectLoading = deferObjectLoading;
		init(data, size);
	}

	private void init(byte[] data, long size) throws IOException {
		try {
			in = data;

			if (in[0] != 'b' || in[1] != 'p' || in[2] != 'l' || in[3] != 'i' || in[4] != 's' || in[5] != 't'
					|| in[6] != '0' || in[7] != '0') {
				throw new IOException("Unsupported file format.");
			}

			// The trailer fills the last 32 bytes; after its six leading bytes come the
			// offset-entry width, the reference width and three 8-byte values. For size 100 the
			// cursor starts at 74 and the third value ends exactly at byte 100.
			offset = (int) (8 + size - 32 - 2);

			byte intSize = in[offset++];
			byte refSize = in[offset++];

			long numObjects = readLong(8);
			if (numObjects > Integer.MAX_VALUE) {
				throw new IOException("Property lists with more than 2 billion objects are not supported.");
			}
			long topObject = readLong(8);
			// The third trailer value is where the offset table starts; the cursor jumps there so
			// readOffsetTable reads one entry per object.
			offset = (int) readLong(8);

			offsetTable = readOffsetTable(intSize, (int) numObjects);
			referenceSize = refSize;
			loadedObjects = new Object[(int) numObjects];

			// The root is forced even in deferred mode, so getRootObject never returns a
			// placeholder.
			root = loadObject((int) topObject, true);

			// In deferred mode the buffer, table and cache stay referenced because placeholders
			// decode from them later.
			if (!deferObjectLoading) {
				// Only release the stuff if we're not going to do deferred
				// loads.
				in = null;
				offsetTable = null;
				loadedObjects = null;
			}
		} catch (java.io.IOException exception) {
			throw exception;
		} catch (Throwable t) {
			throw new IOException("Unexpected exception while reading property list. File is most likely corrupt.");
		}
	}

	/**
	 * Exponentiation by squaring: intPow(2, 3) multiplies answer by 2, squares base to 4, then
	 * multiplies again to return 8.
	 */
	private int intPow(int base, int n) {
		int answer = 1;
		while (n != 0) {
			if (n % 2 == 0) {
				base = base * base;
				n /= 2;
			} else {
				answer = answer * base;
				n--;
			}
		}
		return answer;
	}

	private Object loadObject(int idx, boolean uncond) throws IOException {
		// A non-null slot is returned as cached; null markers, fill bytes and unknown markers
		// leave the slot null, so those are decoded again on each request.
		if (loadedObjects[idx] == null) {
			// A placeholder is made only in deferred mode and only when uncond is false; it is
			// cached, so repeated references share it.
			if (deferObjectLoading && !uncond) {
				Object deferredObj = new DeferredLoadObject(idx);
				loadedObjects[idx] = deferredObj;
				return deferredObj;
			}

			offset = (int) offsetTable[idx];
			byte firstByte = in[offset++];

			// The high nibble selects the type and the low nibble carries a size or count.
			switch (firstByte & 0xF0) {
			case 0x00: {
				switch (firstByte) {
				// null object
				case 0x00:
					loadedObjects[idx] = null;
					break;
				// false
				case 0x08:
					loadedObjects[idx] = Boolean.FALSE;
					break;
				// true
				case 0x09:
					loadedObjects[idx] = Boolean.TRUE;
					break;
				// fill 1 byte
				case 0x0F:
					break;
				default:
					System.err.println("Unknown marker code in plist: " + firstByte + ". Ignoring.");
				}
				break;
			}
			// int
			case 0x10: {
				// The low nibble is a power of two: 0x12 means 4 bytes. Reads narrower than 8
				// bytes are unsigned, so FF FF FF FF gives 4294967295 and becomes a Long.
				int length = intPow(2, firstByte & 0x0F);
				if (length > 8) {
					System.err.println("Integer of size " + length + " are not supported. Treating as 0.");
					loadedObjects[idx] = new Integer(0);
				} else {
					long result = readLong(length);
					if (result <= Integer.MAX_VALUE && result >= Integer.MIN_VALUE) {
						loadedObjects[idx] = new Integer((int) result);
					} else {
						loadedObjects[idx] = new Long(result);
					}
				}
				break;
			}
			// real
			case 0x20: {
				int length = intPow(2, firstByte & 0x0F);

				// Now, see if it's a 4- or 8-byte float.
				switch (length) {
				case 4: {
					int intBits = readInt();
					loadedObjects[idx] = new Float(Float.intBitsToFloat(intBits));
					break;
				}
				case 8: {
					long longBits = readLong(8);
					loadedObjects[idx] = new Double(Double.longBitsToDouble(longBits));
					break;
				}
				default:
					System.err.println("Reals of length " + length + " are not supported. Treating as 0.0f");
					loadedObjects[idx] = new Float(0.0f);
				}
				break;
			}
			// date
			case 0x30:
				if (firstByte != 0x33) {
					System.err.println("Unsupported date length " + (firstByte & 0x0F)
							+ "; treating as if January 1, 2001 00:00:00 GMT");
					loadedObjects[idx] = new Date(DATE_OFFSET);
				} else {
					// The double counts seconds from the plist epoch; scaling to milliseconds and
					// adding DATE_OFFSET gives Java time, so 0.0 maps to DATE_OFFSET itself.
					double time = Double.longBitsToDouble(readLong(8));
					long javanified = (long) (time * 1000) + DATE_OFFSET;
					loadedObjects[idx] = new Date(javanified);
				}
				break;
			// data
			case 0x40: {
				int length = firstByte & 0x0F;
				// A nibble of 15 means the real count follows as a separate int object: 0x4F 0x10
				// 0x14 introduces 20 bytes.
				if (length == 15) {
					length = (int) readVariableLengthLong();
				}
				byte[] data = new byte[length];
				System.arraycopy(in, offset, data, 0, length);
				offset += length;
				loadedObjects[idx] = data;
				break;
			}
			// ascii string
			case 0x50: {
				int length = firstByte & 0x0F;
				if (length == 15) {
					length = (int) readVariableLengthLong();
				}
				loadedObjects[idx] = new String(in, offset, length, "US-ASCII");
				offset += length;
				break;
			}
			// unicode string
			case 0x60: {
				int length = firstByte & 0x0F;
				if (length == 15) {
					length = (int) readVariableLengthLong();
				}
				// The count is in UTF-16 code units, so the byte length is twice it.
				loadedObjects[idx] = new String(in, offset, length * 2, "UTF-16BE");
				offset += length * 2;
				break;
			}
			// uid
			case 0x80:
				System.err.println("UID in file - UIDs are not supported. Treating as 0");
				loadedObjects[idx] = new Integer(0);
				break;
			// array
			case 0xA0:
			case 0xC0: {
				int length = firstByte & 0x0F;
				if (length == 15) {
					length = (int) readVariableLengthLong();
				}

				// All references are read before any child loads, because each recursive
				// loadObject moves the shared cursor to the child.
				int[] objects = new int[length];
				for (int i = 0; i < length; i++) {
					objects[i] = (int) readLong(referenceSize);
				}

				Vector objArray = new Vector(length);
				// Caching the Vector before its elements load lets a reference back to this array
				// return the same, partly filled Vector instead of recursing forever.
				loadedObjects[idx] = objArray;

				for (int i = 0; i < length; i++) {
					objArray.addElement(loadObject(objects[i], true));
				}
				break;
			}
			// dict
			case 0xD0: {
				int length = firstByte & 0x0F;
				if (length == 15) {
					length = (int) readVariableLengthLong();
				}

				int[] keys = new int[length];
				int[] objects = new int[length];

				for (int i = 0; i < length; i++) {
					keys[i] = (int) readLong(referenceSize);
				}

				for (int i = 0; i < length; i++) {
					objects[i] = (int) readLong(referenceSize);
				}

				Hashtable dict = makeHashtableOfCapacity(length);
				loadedObjects[idx] = dict;

				for (int i = 0; i < length; i++) {
					// Keys are always loaded right away; values may be
					// deferred.
					Object keyObject = loadObject(keys[i], true);
					// A key cached earlier as a placeholder is realized here so the cache holds
					// the real key.
					if (keyObject instanceof DeferredLoadObject) {
						((DeferredLoadObject) keyObject).realize();
					}
				}
				for (int i = 0; i < length; i++) {
					// In deferred mode values stay placeholders, realized by the
					// DeferredLoadHashtable on get.
					loadObject(objects[i], false);
				}
				for (int i = 0; i < length; i++) {
					Object key = loadedObjects[keys[i]];
					// Entries whose key is not a String are skipped.
					if (key instanceof String) {
						dict.put((String) key, loadedObjects[objects[i]]);
					}
				}
				break;
			}
			default:
				System.err.println("Unsupported marker byte: " + firstByte + ". Ignoring.");
			}
		}

		return loadedObjects[idx];
	}

	private int readInt() throws IOException {
		int ret = ((in[offset] & 0xFF) << 24) | ((in[offset + 1] & 0xFF) << 16) | ((in[offset + 2] & 0xFF) << 8)
				| (in[offset + 3] & 0xFF);
		offset += 4;
		return ret;
	}

	private long readLong(int nBytes) throws IOException {
		long ret;
		// Big-endian unsigned read of one to eight bytes; only at eight can the top bit make the
		// result negative. Other widths throw IllegalArgumentException, which init turns into an
		// IOException.
		switch (nBytes) {
		case 1:
			ret = (long) (in[offset] & 0xFFL);
			offset += nBytes;
			return ret;
		case 2:
			ret = (long) (((in[offset] & 0xFFL) << 8) | (in[offset + 1] & 0xFFL));
			offset += nBytes;
			return ret;
		case 3:
			ret = (long) (((in[offset] & 0xFFL) << 16) | ((in[offset + 1] & 0xFFL) << 8) | (in[offset + 2] & 0xFFL));
			offset += nBytes;
			return ret;
		case 4:
			ret = (long) (((in[offset] & 0xFFL) << 24) | ((in[offset + 1] & 0xFFL) << 16)
					| ((in[offset + 2] & 0xFFL) << 8) | (in[offset + 3] & 0xFFL));
			offset += nBytes;
			return ret;
		case 5:
			ret = (long) (((in[offset] & 0xFFL) << 32) | ((in[offset + 1] & 0xFFL) << 24)
					| ((in[offset + 2] & 0xFFL) << 16) | ((in[offset + 3] & 0xFFL) << 8) | (in[offset + 4] & 0xFFL));
			offset += nBytes;
			return ret;
		case 6:
			ret = (long) (((in[offset] & 0xFFL) << 40) | ((in[offset + 1] & 0xFFL) << 32)
					| ((in[offset + 2] & 0xFFL) << 24) | ((in[offset + 3] & 0xFFL) << 16)
					| ((in[offset + 4] & 0xFFL) << 8) | (in[offset + 5] & 0xFFL));
			offset += nBytes;
			return ret;
		case 7:
			ret = (long) (((in[offset] & 0xFFL) << 48) | ((in[offset + 1] & 0xFFL) << 40)
					| ((in[offset + 2] & 0xFFL) << 32) | ((in[offset + 3] & 0xFFL) << 24)
					| ((in[offset + 4] & 0xFFL) << 16) | ((in[offset + 5] & 0xFFL) << 8) | (in[offset + 6] & 0xFFL));
			offset += nBytes;
			return ret;
		case 8:
			ret = (long) (((in[offset] & 0xFFL) << 56) | ((in[offset + 1] & 0xFFL) << 48)
					| ((in[offset + 2] & 0xFFL) << 40) | ((in[offset + 3] & 0xFFL) << 32)
					| ((in[offset + 4] & 0xFFL) << 24) | ((in[offset + 5] & 0xFFL) << 16)
					| ((in[offset + 6] & 0xFFL) << 8) | (in[offset + 7] & 0xFFL));
			offset += nBytes;
			return ret;
		default:
			throw new IllegalArgumentException("readInteger: Unsupported length: " + nBytes);
		}
	}

	private long[] readOffsetTable(int nBytes, int numObjects) throws IOException {
		long[] ret = new long[numObjects];

		for (int i = 0; i < numObjects; i++) {
			ret[i] = readLong(nBytes);
		}

		return ret;
	}

	private long readVariableLengthLong() throws IOException {
		byte firstByte = in[offset++];

		// int
		if ((firstByte & 0xF0) == 0x10) {
			int bytecount = intPow(2, firstByte & 0x0F);
			if (bytecount > 8) {
				System.err.println("Integer of size " + bytecount + " are not supported. Treating as 0.");
				return 0;
			}

			return readLong(bytecount);
		} else {
			System.err.println("Got an int that's not an int - assuming it's 0");
			return 0;
		}
	}

	public Object getRootObject() {

		return root;
	}

	/**
	 * Subclasses may override this to supply another table type.
	 */
	protected Hashtable makeHashtableOfCapacity(int capacity) {
		if (deferObjectLoading) {
			return new DeferredLoadHashtable(capacity);
		} else {
			return new Hashtable(capacity);
		}
	}

	/**
	 * Placeholder for an object number not yet decoded; it relies on the outer buffer and cache
	 * still being held.
	 */
	private class DeferredLoadObject {
		public DeferredLoadObject(int id) {
			this.id = id;
		}

		public Object realize() {
			if (actualObject == null) {
				try {
					// The slot still holds this placeholder; clearing it makes loadObject decode
					// the real object and cache it in place.
					loadedObjects[id] = null;
					actualObject = loadObject(id, true);
				} catch (IOException e) {
					System.err.println("Caught an ioexception while realizing deferred load object " + id);
					e.printStackTrace();
				}
			}
			return actualObject;
		}

		private Object actualObject;
		private int id;
	}

	public static class DeferredLoadHashtable extends Hashtable {

		public DeferredLoadHashtable() {
			super();
		}

		public DeferredLoadHashtable(int capacity) {
			super(capacity);
		}

		@Override
		public Object get(Object key) {
			// The realized value replaces the placeholder in the table, so each key decodes once.
			Object result = super.get(key);
			if (result instanceof DeferredLoadObject) {
				DeferredLoadObject object = (DeferredLoadObject) result;
				result = object.realize();
				put(key, result);
			}
			return result;
		}
	}

	/**
	 * Valid bytes end at the size given to init, which can be less than the array length.
	 */
	private byte[] in;
	/**
	 * Width in bytes of each object reference inside arrays and dicts.
	 */
	private int referenceSize;
	/**
	 * Start position of each object, indexed by object number.
	 */
	private long[] offsetTable;
	/**
	 * Decoded objects by object number; null means not yet decoded, or a null object.
	 */
	private Object[] loadedObjects;
	private Object root;
	/**
	 * Single read cursor shared by every reader method.
	 */
	private int offset;
	private boolean deferObjectLoading;

	// Milliseconds from the Java epoch to the plist epoch, January 1, 2001 00:00:00 GMT
	private static final long DATE_OFFSET = (31L * 365 + 8) * 24 * 60 * 60 * 1000;
}
