/*
 * Keeps a named set of byte-array records in memory as two parallel vectors, ids and data, with
 * matching indexes, and saves them to an app-private file. openRecordStore builds an instance and
 * loads that file. Adding, setting or deleting a record marks the store dirty, and
 * closeRecordStore writes back only then, through a temp file renamed over the target. The file
 * holds a big-endian record count and the highest id issued, then an id, a length and the bytes
 * for each record. New ids come from that stored maximum plus one.
 */
package com.welronix.system.saving;

import android.content.Context;
import android.util.Log;

import com.welronix.system.ConcreteApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecordStore
{

	private String _name;
	/**
	 * The id at index i labels the data at index i in _records; add and delete change both vectors
	 * at the same index.
	 */
	public Vector<Integer> _recordIds = new Vector<Integer>();
	public Vector<byte[]> _records = new Vector<byte[]>();
	/**
	 * Highest id issued so far, saved with the file so ids keep rising across sessions; a new
	 * store starts at 0, so its first id is 1.
	 */
	private int _maxRecordId;

	/**
	 * Set by addRecord, setRecord and deleteRecord, and cleared after a load or a completed save.
	 */
	private boolean _unsavedChanges;

	public final static int AUTHMODE_ANY = 0;
	public final static int AUTHMODE_PRIVATE = 1;

	class RecordFilter
	{

	}

	class RecordComparator
	{

	}

	public RecordStore(String name)
	{
		_name = name;
	}

	public static void deleteRecordStore(String recordStoreName)
	{
		String storeFilename = getStoreFilename(recordStoreName);
		ConcreteApplication.getConcreteApplication().getApplicationContext().deleteFile(storeFilename);
	}

	private static String getStoreFilename(String storeName)
	{
		// For example, "scores" becomes "scores_DATA.dat".
		return new String(storeName + "_DATA.dat");
	}

	private boolean loadData(boolean createIfMissing)
	{
		byte[] intValue = new byte[4];
		// Read the file to memory
		try
		{
			FileInputStream stream = ConcreteApplication.getConcreteApplication().getApplicationContext().openFileInput(getStoreFilename(_name));
			// An empty file, like the one the create path makes, loads as zero records and still
			// counts as a success.
			if (stream.available() > 0)
			{
				stream.read(intValue);
				int numRecords = RecordStore.readInt(intValue);
				// A decoded -1, which is the bytes FF FF FF FF, makes the load fail; the same
				// check guards each header value below.
				if (numRecords == -1)
				{
					return false;
				}

				stream.read(intValue);
				_maxRecordId = RecordStore.readInt(intValue);
				if (_maxRecordId == -1)
				{
					return false;
				}

				for (int i = 0; i < numRecords; i++)
				{
					stream.read(intValue);
					int recordId = RecordStore.readInt(intValue);
					if (recordId == -1)
					{
						return false;
					}
					stream.read(intValue);
					int recordLength = RecordStore.readInt(intValue);
					if (recordLength == -1)
					{
						return false;
					}
					_recordIds.add(recordId);
					byte[] recordData = new byte[recordLength];
					int bytesRead = stream.read(recordData);
					if (bytesRead == -1)
					{
						return false;
					}
					_records.add(recordData);
				}
			}
			stream.close();
			_unsavedChanges = false;

			Log.i("Record Store Load Data", "Returning true");
			return true;
		}
		catch (IOException e)
		{
			Log.e("RecordStore", "error loading data");
			e.printStackTrace();
		}

		// Couldn't read the file.
		// If we're supposed to create it, create it.
		if (createIfMissing)
		{
			// Reached only after reading threw; opening the file for output creates an empty one,
			// which later loads as zero records.
			try
			{
				FileOutputStream outputStream = ConcreteApplication.getConcreteApplication().getApplicationContext()
						.openFileOutput(getStoreFilename(_name), Context.MODE_PRIVATE);
				outputStream.close();
				_unsavedChanges = false;
				return true;
			}
			catch (IOException e1)
			{
				Log.e("RecordStore", "error creating file");
				e1.printStackTrace();
			}
		}

		Log.i("Record Store Load Data", "Returning false");
		return false;
	}

	public static RecordStore openRecordStore(String recordStoreName, boolean create)
	{
		RecordStore store = new RecordStore(recordStoreName);
		boolean success = store.loadData(create);
		if (!success)
		{
			// Null means the file could not be read and was not created.
			return null;
		}
		else
		{
			return store;
		}
	}

	public static int readInt(byte[] b)
	{
		int offset = 0;
		int ch1 = b[offset++] & 0xFF;
		int ch2 = b[offset++] & 0xFF;
		int ch3 = b[offset++] & 0xFF;
		int ch4 = b[offset++] & 0xFF;
		// Big-endian: the bytes 00 00 01 02 give 258. Only the first four bytes are used, and a
		// shorter array throws.
		return ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
	}

	private boolean saveData()
	{
		try
		{
			String destFilename = getStoreFilename(_name);
			// Writing under a temp name leaves the previous file as it was if a write throws; the
			// rename then puts the new file in its place.
			String tempFilename = destFilename + "_temp";
			FileOutputStream outputStream = ConcreteApplication.getConcreteApplication().getApplicationContext().openFileOutput(tempFilename, Context.MODE_PRIVATE);
			int numRecords = _records.size();
			outputStream.write(RecordStore.writeInt(numRecords));
			outputStream.write(RecordStore.writeInt(_maxRecordId));
			if (numRecords > 0)
			{
				for (int i = 0; i < numRecords; i++)
				{
					int id = _recordIds.elementAt(i).intValue();
					int size = _records.elementAt(i).length;
					outputStream.write(RecordStore.writeInt(id));
					outputStream.write(RecordStore.writeInt(size));
					outputStream.write(_records.elementAt(i));
				}
			}
			outputStream.close();

			Context context = ConcreteApplication.getConcreteApplication().getApplicationContext();
			File destFile = context.getFileStreamPath(destFilename);
			File tempFile = context.getFileStreamPath(tempFilename);
			// If the rename fails, the method only prints a message, still clears the dirty flag
			// and returns true.
			if (!tempFile.renameTo(destFile))
			{
				System.err.println("Couldn't rename temp file!");
			}
			_unsavedChanges = false;
		}
		catch (IOException e)
		{
			Log.e("RecordStore", "error saving data");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Inverse of readInt: 258 gives {0, 0, 1, 2}.
	 */
	public static byte[] writeInt(int v)
	{
		byte[] b = new byte[4];
		int offset = 0;
		b[offset++] = (byte) ((v >>> 24) & 0xFF);
		b[offset++] = (byte) ((v >>> 16) & 0xFF);
		b[offset++] = (byte) ((v >>> 8) & 0xFF);
		b[offset++] = (byte) ((v >>> 0) & 0xFF);
		return b;
	}

	public int addRecord(byte[] value, int offset, int numBytes)
	{
		// For example, with _maxRecordId at 3 the new record gets id 4, and 4 becomes the maximum.
		int recordId = _maxRecordId + 1;
		_maxRecordId++;
		_recordIds.addElement(recordId);

		// Copies value from offset for numBytes bytes, so later changes to the caller's array do
		// not reach the stored record.
		byte[] bytes = new byte[numBytes];
		for (int i = 0; i < numBytes; i++)
		{
			bytes[i] = value[offset + i];
		}

		_records.addElement(bytes);

		// Can close this handle, but still have all of the records
		_unsavedChanges = true;
		return recordId;
	}

	public boolean closeRecordStore()
	{
		boolean success = true;
		// Re-save the records, if necessary
		if (_unsavedChanges)
		{
			// If saveData fails, this returns false and the dirty flag stays set.
			success = saveData();
		}
		return success;
	}

	public void deleteRecord(int recordId)
	{
		int numRecords = _recordIds.size();
		int index = 0;
		// The Integer is unboxed, so this compares by value; the search is linear and finds the
		// first matching id.
		while (index < numRecords && _recordIds.elementAt(index) != recordId)
		{
			index++;
		}
		if (index < numRecords)
		{
			// we found the right record
			_recordIds.removeElementAt(index);
			// Removing at the same index keeps the two vectors aligned.
			_records.removeElementAt(index);
			_unsavedChanges = true;
		}
		else
		{
			// couldn't find the record
			Log.e("RecordStore", "Can't find record with ID = " + recordId + "\n");
		}
	}

	/**
	 * Every record is walked in stored order, whatever is passed.
	 */
	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated)
	{
		// can't handle filter, comparator, or keepupdated, so throw away those parameters
		return new RecordEnumeration(this);
	}

	public String getName()
	{
		return _name;
	}

	public int getNumRecords()
	{
		return _records.size();
	}

	public int getRecord(int recordId, byte[] buffer, int offset)
	{
		int numRecords = _recordIds.size();
		int index = 0;
		while (index < numRecords && _recordIds.elementAt(index) != recordId)
		{
			index++;
		}
		int numBytes = -1;
		if (index < numRecords)
		{
			// I've found the index of this record
			numBytes = _records.elementAt(index).length;
			// Copies at most the room left after offset: a 10-byte record with an 8-byte buffer
			// and offset 2 copies and returns 6. An unknown id returns -1.
			numBytes = numBytes < (buffer.length - offset) ? numBytes : (buffer.length - offset);
			for (int i = 0; i < numBytes; i++)
			{
				buffer[offset + i] = _records.elementAt(index)[i];
			}
		}
		return numBytes;
	}

	public byte[] getRecord(int recordId)
	{
		int numRecords = _recordIds.size();
		int index = 0;
		while (index < numRecords && _recordIds.elementAt(index) != recordId)
		{
			index++;
		}
		byte[] record = null;
		if (index < numRecords)
		{
			// Returns the stored array itself, so changing it alters the record without marking
			// the store dirty.
			record = _records.elementAt(index);
		}
		return record;
	}

	public boolean setRecord(int recordId, byte[] newData, int offset, int numBytes)
	{
		int numRecords = _recordIds.size();
		int index = 0;
		while (index < numRecords && _recordIds.elementAt(index) != recordId)
		{
			index++;
		}
		if (index < numRecords)
		{
			// I've found the index of this record
			byte[] bytes = new byte[numBytes];
			for (int i = 0; i < numBytes; i++)
			{
				bytes[i] = newData[offset + i];
			}
			// Replaces the data in place, so the record keeps its id and its position.
			_records.set(index, bytes);
			_unsavedChanges = true;
			return true;
		}
		// fail
		return false;
	}

}
