/*
 * Steps a cursor back and forth over a RecordStore's parallel id and data vectors, reading them
 * directly, so changes to the store show up during a walk. The cursor sits between entries: the
 * next methods read at the cursor and then advance, while the previous methods read just before it
 * and then step back.
 */
package com.welronix.system.saving;

public class RecordEnumeration
{
	private RecordStore _store;
	private int _index;

	public RecordEnumeration(RecordStore store)
	{
		_store = store;
		_index = 0;
	}

	public void destroy()
	{
		// nothing to do
	}

	public boolean hasNextElement()
	{
		return (_index < _store._records.size());
	}

	public boolean hasPreviousElement()
	{
		return (_index > 0 && _store._records.size() > 0);
	}

	public byte[] nextRecord()
	{
		byte[] record = null;
		if (hasNextElement())
		{
			record = _store._records.elementAt(_index);
			_index++;
		}
		return record;
	}

	public int nextRecordId()
	{
		// When no entry is left, it returns -1 and the cursor stays where it is.
		int recordId = -1;
		if (hasNextElement())
		{
			recordId = _store._recordIds.elementAt(_index).intValue();
			_index++;
		}
		return recordId;
	}

	public int numRecords()
	{
		return _store.getNumRecords();
	}

	public byte[] previousRecord()
	{
		byte[] record = null;
		if (hasPreviousElement())
		{
			record = _store._records.elementAt(_index - 1);
			_index--;
		}
		return record;
	}

	public int previousRecordId()
	{
		int recordId = -1;
		if (hasPreviousElement())
		{
			recordId = _store._recordIds.elementAt(_index - 1).intValue();
			_index--;
		}
		return recordId;
	}

	public void reset()
	{
		_index = 0;
	}

}
