package com.welronix.system.saving.ordered;

import com.welronix.system.saving.StateSaverException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The primary interface between an application and an encoded instance of an object. Values are read back
 * in the same order in which they were written by an <code>OrderedStateSaver</code>.
 */
public class OrderedStateLoader {
/**
 * The same ByteArrayInputStream backs every reader, so reset() can rewind it to the start of the
 * buffer.
 */
private ByteArrayInputStream data;
private DataInputStream reader;
private int dataVersion;
   /***
    *  Creates an OrderedStateLoader with the given data.
    */
public OrderedStateLoader(byte[] data) throws StateSaverException {
        super();
        this.data = new ByteArrayInputStream(data);
        reader = new DataInputStream(this.data);
        // The first int of every buffer is the version written by OrderedStateSaver's constructor.
        // A buffer shorter than four bytes makes this constructor throw.
        dataVersion = readInt(); //reads in the dataVersion
    }
   /***
    * Returns the dataVersion passed to the <code>OrderedStateSaver</code>.
    */
public int getDataVersion() {
        return dataVersion;
    }
   /***
    *  Reads a boolean from the data.
    */
public boolean readBoolean() throws StateSaverException {
        // Any byte other than 1 reads as false. The saver only writes 1 or 0.
        return readByte() == 1;
    }
   /***
    *  Reads a byte from the data.
    */
public byte readByte() throws StateSaverException {
        try {
			return reader.readByte();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
    }
   /***
    *  Reads a char from the data.
    */
public char readChar() throws StateSaverException {
        try {
			return reader.readChar();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
    }
   /***
    *  Reads integer data from the data.
    */
public int readInt() throws StateSaverException {
        try {
			return reader.readInt();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
    }
   /***
    *  Reads a long from the data.
    */
public long readLong() throws StateSaverException {
        try {
			return reader.readLong();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
    }
   /***
    * Reads the flag written before an object and returns true if that object is not null.
    * Returns false if the flag can't be read.
    */
public boolean readObjectNotNull() {
        boolean result = false;

        try {
            // If the flag cannot be read, such as at the end of the data, the object reads as
            // null.
            result = readBoolean();
        } catch (StateSaverException e) {}

        return result;
    }
   /***
    *  Reads a String from the data.
    */
public String readString() throws StateSaverException {
        try {
			// readUTF expects the two-byte length prefix that writeUTF puts before the string.
			return reader.readUTF();
		} catch (IOException e) {
			throw new StateSaverException(e);
		}
    }

    /***
     * Rewinds to the start of the data and reads the dataVersion again.
     */
public void reset() {
        // No mark is ever set, so this rewinds to the first byte and the version int is read
        // again.
        data.reset();
        reader = new DataInputStream(data);
		try {
			dataVersion = readInt();
		} catch (StateSaverException e) {
			// The version could not be read; mark it as unknown.
			dataVersion = -1;
		}
    }
}
