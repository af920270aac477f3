package com.welronix.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes an object graph of Strings, Integers, Longs, Floats, Doubles,
 * Booleans, Dates and byte arrays to a stream in the binary Property List
 * format, or to a String in the XML Property List format.
 * <p>
 * Property List objects may be nested within instances of Hashtable and Vector.
 */
public class PropertyListWriter {
    
    /**
     * Milliseconds subtracted from Date.getTime() before the value is scaled to seconds, so dates
     * are written relative to this offset rather than the Java epoch.
     */
    private static final long DATE_OFFSET = 978307200000L;
    
    /**
     * Sentinel for null values: a Hashtable cannot hold a null key, so nulls are stored and
     * deduplicated under this object and written as the single byte 0x00.
     */
    private static final Object NULL = new Object();
    
    // File format reference:
    
    /*  0000 0000 					- null
        0000 1000 					- false
        0000 1001 					- true
        0001 nnnn <int> 			- integer, 2^nnnn is number of bytes in <int>
        0010 nnnn <real> 			- real, 2^nnnn is number of bytes in <real>
        0011 0011 <8 byte float> 	- date, 8 byte float follows, big endian bytes
        0100 nnnn [int] <byte> 		- data, nnnn is number of bytes unless larger than 1110, in which case a 
     								  size int follows, and n == 1111, then followed by bytes
        0101 nnnn [int] <byte>		- string, ascii, nnnn is number of chars, if larger than 1110, then size int 
     								  follows, and nnnn == 1111, then followed by ascii bytes
        0110 nnnn [int] <byte-pair> - string, unicode, nnnn is number of chars, if larger than 1110, then size int
     								  follows, and nnnn == 1111, then followed by unicode bytes, with big endian
     								  byte order
        1010 nnnn [int]		 		- array, nnnn is number of contained objects, 
     								  if larger than 1110, then size int follows, and nnnn == 1111, 
     								  then followed by references to the contained objects
        1101 nnnn [int]				- dictionary, nnnn is number of key-value pairs, followed by
     								  the key references, then the value references

    */
    
    // Buffer for collecting data fragments into.
    private byte[] buffer = new byte[8];
    
    // Contains the objects stored in the plist.
    private Hashtable globalObjectTable;
    private Object[] objects;
    
    // The number of objects stored in the plist.
    private int objectCount;
    
    // An array which stores the offset (in bytes, from beginning of file) 
    // for each object-offset to occur, in the order that the objects are 
    // stored.
    private long[] offsetTable;
    
    // The number of bytes used to store references to objects.
    private int referenceSize;
    
    // The the number of bytes currently stored in the file;
    // also the offset at the next fragment should be 
    // written.
    private long currentOffset;
    
    // The number of objects/references written to file so far.
    private int writtenCount = 1;
    
    /**
     * Collects the objects breadth-first: the root is always index 0, and each pass of the loop
     * may append more objects, so the bound grows until every nested container has been visited.
     * The root is never entered in globalObjectTable. The header is 8 bytes, so the first object
     * starts at offset 8.
     */
    public PropertyListWriter(Object root) {
        currentOffset = 8; // Account for header
        objects = new Object[8];
        globalObjectTable = new Hashtable();
        appendObject(root);
        for (int i = 0; i < objectCount; i++) {
            collectObjects(objects[i]);
        }
    }
    
    private void appendObject(Object object) {
        // Doubles the capacity when full; the initial capacity of 8 keeps it from staying at zero.
        if (objects.length == objectCount) {
            Object[] newObjects = new Object[objectCount * 2];
            System.arraycopy(objects, 0, newObjects, 0, objectCount);
            objects = newObjects;
        }
        objects[objectCount] = object;
        objectCount++;
    }
    
    private void appendObjectIfNecessary(Object o) {
        Object result;
        
        // Containers are appended once per occurrence and in visit order. writeReference depends
        // on this, because it expects each container reference to point at the next index not yet
        // written.
        if (o instanceof Hashtable || o instanceof Vector) {
            // containers are never shared; each one gets its own entry
            appendObject(o);
            return;
        } else if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            // Canonicalized so equal whole numbers share one entry whatever their boxed type; Long
            // 5 and Integer 5 become the same object.
            result = canonicalize(o);
        } else if (o instanceof Float || o instanceof Double || o instanceof Date || o instanceof byte[] || o instanceof String || o instanceof Boolean) {
            result = o;
        } else if (o == null) {
            result = NULL;
        } else {
            throw new IllegalArgumentException("Object " + o + " cannot be stored in a plist.");
        }
        
        // Only the first occurrence of an equal scalar gets an index; later ones reuse it through
        // globalObjectTable.
        if (globalObjectTable.get(result) == null) {
            globalObjectTable.put(result, new Integer(objectCount));
            appendObject(result);
        }
    }

    /**
     * Any Long, Short or Byte within int range becomes an Integer. writeReference must look values
     * up through this same mapping, or the lookup misses.
     */
    private Object canonicalize(Object o) {
        Object result;
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            if (o instanceof Integer) {
                result = o;
            } else {
                long l;
                if (o instanceof Long) {
                    l = ((Long) o).longValue();
                } else if (o instanceof Short) {
                    l = ((Short) o).shortValue();
                } else {
                    l = ((Byte) o).byteValue();
                }
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    result = new Integer((int) l);
                } else {
                    result = o;
                }
            }
        } else {
            if (o == null) {
                result = NULL;
            } else {
                result = o;
            }
        }
        return result;
    }

    /**
     * Keys are collected before values, matching the order in which writeObject writes dictionary
     * references. Both rely on the Hashtable keeping its contents and enumeration order between
     * construction and writing.
     */
    private void collectObjects(Object parent) {
        if (parent instanceof Hashtable) {
            Hashtable h = (Hashtable) parent;
            h.keys();
            for (Enumeration keys = h.keys(); keys.hasMoreElements();) {
                appendObjectIfNecessary((String) keys.nextElement());
            }
            for (Enumeration keys = h.keys(); keys.hasMoreElements();) {
                appendObjectIfNecessary(h.get(keys.nextElement()));
            }
        } else if (parent instanceof Vector) {
            Vector v = (Vector) parent;
            int size = v.size();
            for (int i = 0; i < size; i++) {
                appendObjectIfNecessary(v.elementAt(i));
            }
        }
    }
    
    /**
     * Counts bytes with an unsigned shift: 0 and 255 need 1, 256 needs 2, and any negative value
     * needs 8.
     */
    private int getBytesNeededForInt(long value) {
        int result = 0;
        do {
            result++;
            value = value >>> 8;
        } while (value != 0);
        return result;
    }
    
    // Escapes the characters that have a special meaning in XML text.
    private static String escapeXML(String s) {
        StringBuffer escaped = new StringBuffer();
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            if (c == '&') {
                escaped.append("&amp;");
            } else if (c == '<') {
                escaped.append("&lt;");
            } else if (c == '>') {
                escaped.append("&gt;");
            } else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    /**
     * Returns the given object serialized to a String in the XML Property List
     * format, without the plist header and tags.  For instance,
     * getXMLFragment(new Integer(42)) returns "<integer>42</integer>".
     * 
     * @param o The Object to serialize
     * @return the serialized String
     */
    public static String getXMLFragment(Object o) {
        // Booleans become empty elements, so there is no text to escape.
        if (o instanceof Boolean) {
            return o == Boolean.TRUE ? "<true />" : "<false />";
        }
        
        StringBuffer buffer = new StringBuffer();
        
        if (o instanceof Integer) {
            int i = ((Integer) o).intValue();
            buffer.append("<integer>");
            buffer.append(i);
            buffer.append("</integer>");
        } else if (o instanceof Long) {
            long l = ((Long) o).longValue();
            buffer.append("<integer>");
            buffer.append(l);
            buffer.append("</integer>");
        } else if (o instanceof Float) {
            float f = ((Float) o).floatValue();
            buffer.append("<real>");
            buffer.append(f);
            buffer.append("</real>");
        } else if (o instanceof Double) {
            double d = ((Double) o).doubleValue();
            buffer.append("<real>");
            buffer.append(d);
            buffer.append("</real>");
        } else if (o instanceof String) {
            buffer.append("<string>");
            buffer.append(escapeXML((String) o));
            buffer.append("</string>");
        } else if (o instanceof byte[]) {
            // binary data is not written in the XML format
        } else if (o instanceof Vector) {
            buffer.append("<array>\n");
            Vector v = (Vector) o;
            int size = v.size();
            for (int i = 0; i < size; i++) {
                buffer.append(getXMLFragment(v.elementAt(i)));
                buffer.append("\n");
            }
            buffer.append("</array>");
        } else if (o instanceof Hashtable) {
            buffer.append("<dict>\n");
            Hashtable h = (Hashtable) o;
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                buffer.append("<key>");
                buffer.append(escapeXML(key));
                buffer.append("</key>\n");
                buffer.append(getXMLFragment(h.get(key)));
                buffer.append("\n");
            }
            buffer.append("</dict>");
        }
    
        return buffer.toString();
    }
    
    /**
     * Returns the given object serialized to a String in the XML Property List
     * format.
     * 
     * @param o The Object to serialize
     * @return the serialized String
     */
    public static String getXMLPropertyList(Object o) {
        StringBuffer result = new StringBuffer();
        result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        result.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        result.append("<plist version=\"1.0\">\n");
        result.append(getXMLFragment(o));
        result.append("</plist>");
        return result.toString();
    }
    
    /**
     * Returns the index of the lowest set bit, which equals log2 only for powers of two; 4 gives
     * 2.
     */
    private static int log2 (int n) {
        int bit;
        for (bit = 0; bit < 31; ++bit) {
            if (((n >> bit) & 0x1) != 0) {
                return bit;
            }
        }
        return Integer.MIN_VALUE;
    }
    
    private void writeInt(OutputStream stream, int value) throws IOException {
        buffer[0] = (byte) (value >>> 24);
        buffer[1] = (byte) (value >>> 16);
        buffer[2] = (byte) (value >>> 8);
        buffer[3] = (byte) (value & 0xff);
        stream.write(buffer, 0, 4);
    }
    
    /**
     * Falls through from byteCount down to 1, filling the tail of the buffer and writing only its
     * last byteCount bytes in big-endian order. With value 0x0102 and byteCount 2, the bytes are
     * 01 02. Only counts from 1 to 8 are accepted.
     */
    private void writeLong(OutputStream stream, long value, int byteCount) throws IOException {
        switch (byteCount) {
            case 8: buffer[0] = (byte) (value >>> 56);
            case 7: buffer[1] = (byte) (value >>> 48);
            case 6: buffer[2] = (byte) (value >>> 40);
            case 5: buffer[3] = (byte) (value >>> 32);
            case 4: buffer[4] = (byte) (value >>> 24);
            case 3: buffer[5] = (byte) (value >>> 16);
            case 2: buffer[6] = (byte) (value >>> 8);
            case 1: buffer[7] = (byte) (value & 0xff);
            break;
            default: throw new IllegalArgumentException("invalid number of bytes (" + byteCount + ") in long.");
        }
        stream.write(buffer, 8 - byteCount, byteCount);
    }
    
    private void writeObject(OutputStream stream, int index) throws IOException {
        // Recorded before writing, so the entry is the offset of this object's marker byte.
        offsetTable[index] = currentOffset;
        Object o = objects[index];
        if (o == NULL) {
            stream.write(0x0);
            currentOffset++;
        } else if (o.equals(Boolean.FALSE)) {
            stream.write(0x8);
            currentOffset++;
        } else if (o.equals(Boolean.TRUE)) {
            stream.write(0x9);
            currentOffset++;
        } else if (o instanceof Integer || o instanceof Long) {
            long value;
            if (o instanceof Integer) {
                value = ((Integer) o).intValue();
            } else {
                value = ((Long) o).longValue();
            }
            writeVariableLengthLong(stream, value);
            
        } else if (o instanceof Float) {
            // Marker 0x22 means a real of 2^2 = 4 bytes. 0x23 below means 8 bytes.
            stream.write(0x22);
            writeInt(stream, Float.floatToIntBits(((Float) o).floatValue()));
            currentOffset += 5;
        } else if (o instanceof Double) {
            stream.write(0x23);
            writeLong(stream, Double.doubleToLongBits(((Double) o).doubleValue()), 8);
            currentOffset += 9;
        } else if (o instanceof Date) {
            stream.write(0x33);
            double d = ((Date) o).getTime() - DATE_OFFSET;
            d /= 1000.0;
            writeLong(stream, Double.doubleToLongBits(d), 8);
            currentOffset += 9;
        } else if (o instanceof byte[]) {
            byte[] array = (byte[]) o;
            int length = array.length;
            int nibble;
            // A low nibble of 0xf means a separate integer count follows. A length of exactly 15
            // also takes that form.
            if (length > 0xf) {
                nibble = 0xf;
            } else {
                nibble = length;
            }
            stream.write(0x40 | nibble);
            currentOffset++;
            if (nibble == 0xf) {
                writeVariableLengthLong(stream, length);
            }
            stream.write(array);
            currentOffset += length;
        } else if (o instanceof String) {
            byte bytes[];
            int length;
            String string = (String) o;
            bytes = string.getBytes("US-ASCII");
            // A round trip through US-ASCII changes any character outside ASCII, so unequal
            // strings fall back to UTF-16BE.
            if (string.equals(new String(bytes, "US-ASCII"))) {
                length = bytes.length;
                int nibble;
                if (length > 0xf) {
                    nibble = 0xf;
                } else {
                    nibble = length;
                }
                stream.write(0x50 | nibble);
                currentOffset++;
                if (nibble == 0xf) {
                    writeVariableLengthLong(stream, bytes.length);
                }
                stream.write(bytes);
                currentOffset += bytes.length;
            } else {
                bytes = string.getBytes("UTF-16BE");
                // The count is in 16-bit units: "é" gives 2 bytes and a count of 1.
                length = bytes.length / 2;
                int nibble;
                if (length > 0xf) {
                    nibble = 0xf;
                } else {
                    nibble = length;
                }
                stream.write(0x60 | nibble);
                currentOffset++;
                if (nibble == 0xf) {
                    writeVariableLengthLong(stream, bytes.length / 2);
                }
                stream.write(bytes);
                currentOffset += bytes.length;
            }
        } else if (o instanceof Vector) {
            Vector v = (Vector) o;
            int size = v.size();
            int nibble;
            if (size > 0xf) {
                nibble = 0xf;
            } else {
                nibble = size;
            }
            stream.write(0xa0 | nibble);
            currentOffset++;
            if (nibble == 0xf) {
                writeVariableLengthLong(stream, size);
            }
            for (int i = 0; i < size; i++) {
                writeReference(stream, v.elementAt(i));
            }
        } else if (o instanceof Hashtable) {
            Hashtable h = (Hashtable) o;
            int size = h.size();
            if (size > 0xf) {
                size = 0xf;
            }
            stream.write(0xd0 | size);
            currentOffset++;
            if (size == 0xf) {
                writeVariableLengthLong(stream, h.size());
            }
            // Writes all key references first, then all value references, in the same enumeration
            // order used in collectObjects.
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                writeReference(stream, e.nextElement());
            }
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                writeReference(stream, h.get(e.nextElement()));
            }
        } else {
            /* if we reach this point, we have a bad object in our
               offset table, which should never happen */
            throw new RuntimeException("Bad object in table.");
        }
    }

    /**
     * Writes the specified Object to the specified output stream using the
     * Property List binary format, as defined by Apple's Mac OS X APIs. 
     * 
     * @param object The Object to be written
     * @param stream The stream to write the Object to.
     * @throws IOException If the stream cannot be written to.
     */
    public static void writeObjectToStream(Object object, OutputStream stream) throws IOException {
        PropertyListWriter writer = new PropertyListWriter(object);
        writer.writeToStream(stream);
    }
    
    private void writeReference(OutputStream stream, Object reference) throws IOException {
        // Advanced by the reference width before writing, so currentOffset stays equal to the
        // bytes written.
        currentOffset += referenceSize;
        if (reference instanceof Hashtable || reference instanceof Vector) {
            // Containers were appended in the order they are now referenced, so this one must be
            // the next unwritten index.
            if (objects[writtenCount] != reference) {
                throw new RuntimeException("This code is broken - reference index doesn't actually reference expected object");
            }
            writeLong(stream, writtenCount, referenceSize);
            writtenCount++;
        } else {
            reference = canonicalize(reference);
            int index = ((Integer) globalObjectTable.get(reference)).intValue();
            if (!objects[index].equals(reference)) {
                throw new RuntimeException("This code is broken - reference index doesn't actually reference expected object");
            }
            writeLong(stream, index, referenceSize);
            // Moving writtenCount past the first appearance of a shared scalar keeps later
            // container indices aligned with the collection order.
            if (index >= writtenCount) {
                writtenCount = index + 1;
            }
        }
    }
    
    /**
     * The marker's low nibble holds log2 of the byte width. The value 300 needs 2 bytes and is
     * written as 0x11 followed by 01 2C. A negative value takes 8 bytes and the marker 0x13.
     */
    private void writeVariableLengthLong(OutputStream stream, long value) throws IOException {
        int byteCount = getBytesNeededForInt(value);
        int size = MathUtilities.nextPowerOfTwo(byteCount);
        stream.write(0x10 | (log2(size) & 0x0f));
        writeLong(stream, value, size);
        currentOffset += size + 1;
    }
    
    public void writeToStream(OutputStream stream) throws IOException {
        
        // "bplist00"
        buffer[0] = 'b'; buffer[1] = 'p'; buffer[2] = 'l'; buffer[3] = 'i';
        buffer[4] = 's'; buffer[5] = 't'; buffer[6] = '0'; buffer[7] = '0';
        stream.write(buffer, 0, 8);

        offsetTable = new long[objectCount];
        // Wide enough for the largest index: 300 objects give an index of 299, which needs 2
        // bytes.
        referenceSize = getBytesNeededForInt(objectCount - 1);
        for (int i = 0; i < objectCount; i++) {
            writeObject(stream, i);
        }

        // Offsets only increase, so the last entry is the largest and fixes the width for all
        // entries.
        int offsetTableItemSize = getBytesNeededForInt(offsetTable[objectCount - 1]);
        for (int i = 0; i < objectCount; i++) {
            writeLong(stream, offsetTable[i], offsetTableItemSize);
        }
        
        // Write trailer.
        
        // Six unused padding bytes.
        buffer[0] = buffer[1] = buffer[2] = buffer[3] = buffer[4] = buffer[5] = 0;
                
        buffer[6] = (byte) offsetTableItemSize;
        buffer[7] = (byte) referenceSize;
        stream.write(buffer, 0, 8);
        
        // Object count, root object index and offset of the offset table, eight bytes each.
        writeLong(stream, objectCount, 8);
        writeLong(stream, 0, 8);
        // After the objects are written, currentOffset is where the offset table began.
        writeLong(stream, currentOffset, 8);
    }
    
}
