package com.welronix.system.saving.ordered;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The primary interface between an application and an instance of an object in order to encode it. In practice applications should never create instances of this 
 * class directly; instead the method <code>saveState(OrderedStateSaver)</code> should be implemented.
 * 
 * @see com.welronix.system.saving.ordered.OrderedSavable
 */
public class OrderedStateSaver {
    private int dataVersion;
	private ByteArrayOutputStream data;
	private DataOutputStream writer;

 	/***
	 * Creates an OrderedStateSaver with the given dataVersion and estimated length.
	 * @param dataVersion The version number of the saved data.
	 * @param estimatedLength The approximate length of all the data that will be saved.
	 */
	public OrderedStateSaver(int dataVersion, int estimatedLength) {
		super();
        this.dataVersion = dataVersion;
		data = new ByteArrayOutputStream(estimatedLength);
		writer = new DataOutputStream(data);
		write(dataVersion);	// save the dataVersion first
	}
   /***
    *  Returns an array of all the data associated with encoding this object. This array should be the same
    *  size returned by <code>length()</code>.
    * @see #length()
    */
public byte[] getData() {
       //Try to flush the writter, but silently fail if we can't.
       try {
           writer.flush();
       } catch (IOException e) { }
       
		return data.toByteArray();
	}

    /**
     * Returns the dataVersion that was passed in at creation time.
     */
    public int getDataVersion() {
        return dataVersion;
   }
    
   /***
    * Returns a number indicating how much data will be saved to support the
    * encoding of this object.
    * @see #getData()
    */
public int length() {
       //Try to flush the writter, ut silently fail if we can't.
       try {
           writer.flush();
       } catch (IOException e) { }
		return data.size();
	}

    /***
     * Clears the data so that it can be re-filled again
     */
public void reset() {
        data.reset();
        write(dataVersion);	// save the dataVersion first
    }
    
   /***
    * Writes a byte to data.
    */
public void write(byte value) {
        try {
			writer.writeByte(value);
		} catch (IOException e) {
		}
    }
   /***
    * Writes a char to data.
    */
public void write(char value) {
        try {
			writer.writeChar(value);
		} catch (IOException e) {
		}
    }
   /***
    * Writes integer data to data.
    */
public void write(int value) {
		try {
			writer.writeInt(value);
		} catch (IOException e) {
		}
	}
   /***
    * Writes a long to data. 
    */
public void write(long value) {
		try {
			writer.writeLong(value);
		} catch (IOException e) {
		}
	}
   /***
    * Saves an object, preceded by a flag telling whether it is not null.
    * @param value	The <code>OrderedSavable</code> to be saved. May be null.
    */
public void write(OrderedSavable value) {
        write(value != null);
        if (value != null) {
            value.saveState(this);
        }
    }
    
   /***
    * Writes a String to data.
    */
public void write(String value) {
        try {
			writer.writeUTF(value);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
    }
   /***
    * Writes a boolean to data.
    */
public void write(boolean value) {
        writeByte(value ? 1 : 0);
    }
   /***
    * Writes a byte to data.
    */
public void writeByte(int value) {
        try {
			writer.writeByte(value);
		} catch (IOException e) {
		}
	}

}
