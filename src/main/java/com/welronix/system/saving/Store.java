package com.welronix.system.saving;

import com.welronix.system.layout.Layout;
import com.welronix.util.Random;

/**
 * A static class for saving data. Only supports a single, 1 element Record Store for each store name.
 */
public class Store
{
    /**
     * When true, readData returns randomly altered data in place of what was saved.
     */
    static final boolean corruptData = Layout.getBuildName("full").equals("corruptdata");

    /**
     * Makes one random edit: delete 1-4 bytes, insert 1-4 random bytes, or overwrite 1-4 bytes.
     * The overwrite case changes the caller's array in place.
     */
    private static byte[] corrupt(byte[] data)
    {
        if (data == null || data.length == 0)
        {
            return data;
        }
        byte[] result;
        int modification = Random.sharedRandom.nextInt(3);
        switch (modification)
        {
        case 0:
            // remove random bytes;
            int numToRemove = Random.sharedRandom.nextInt(Math.min(data.length - 1, 4)) + 1;
            // Example: with 10 bytes and 3 to remove, begin falls in 0-6, so the removed range
            // stays inside the array.
            int begin = Random.sharedRandom.nextInt(data.length - numToRemove);
            System.out.println("Deleted " + numToRemove + " bytes in range (" + begin + "-" + (begin + numToRemove) + ")");
            result = new byte[data.length - numToRemove];
            System.arraycopy(data, 0, result, 0, begin);
            System.arraycopy(data, begin + numToRemove, result, begin, result.length - begin);
            break;
        case 1:
            // insert random data
            int numToAdd = Random.sharedRandom.nextInt(4) + 1;
            // The insertion point is 0 to length-1, so bytes are never added after the last byte.
            int beginAdd = Random.sharedRandom.nextInt(data.length);
            result = new byte[data.length + numToAdd];
            System.arraycopy(data, 0, result, 0, beginAdd);
            System.out.println("Inserted " + numToAdd + " bytes before byte " + beginAdd);
            for (int i = 0; i < numToAdd; i++)
                result[beginAdd + i] = (byte) Random.sharedRandom.nextInt(256);
            System.arraycopy(data, beginAdd, result, beginAdd + numToAdd, data.length - beginAdd);
            break;
        case 2:
            // change random data
            int numToChange = Random.sharedRandom.nextInt(Math.min(data.length - 1, 4)) + 1;
            int beginChange = Random.sharedRandom.nextInt(data.length - numToChange);
            System.out.println("Corrupted " + numToChange + " bytes in range (" + beginChange + "-" + (beginChange + numToChange) + ")");
            result = data;
            for (int i = 0; i < numToChange; i++)
                result[beginChange + i] = (byte) Random.sharedRandom.nextInt(256);
            break;
        default:
            result = data;
        }

        return result;
    }

    /**
     * Returns the data that was previously stored under this store name, or null if no data was saved.
     */
    public static byte[] readData(String storeName)
    {
        byte[] data = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(storeName, true); // creates it if it doesn't exist
            data = rs.getRecord(1);
        }
        catch (Exception e)
        {
            // any failure leaves data as null
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (Exception e)
                {
                }
            }
        }
        if (corruptData && data != null)
        {
            System.out.println("Corrupting data for store: " + storeName);
            data = corrupt(data);
            // Prints the altered bytes as a Java array literal, for example {(byte)1, (byte)-2}.
            StringBuffer sb = new StringBuffer("Corrupted " + storeName + " = new byte[] {");
            for (int i = 0; i < data.length; i++)
            {
                sb.append("(byte)");
                sb.append(data[i]);
                if (i + 1 < data.length)
                    sb.append(", ");
            }
            sb.append("};");
            System.out.println(sb.toString());
        }
        return data;
    }

    /**
     * Writes the given data into a record store with the given store name, or deletes the record store if the data is null. Returns true if successful. A pass by value, not by reference -
     * changes to the data after calling writeData() won't have any effect.
     */
    public static boolean writeData(String storeName, byte[] data)
    {
        boolean success = false;
        RecordStore rs = null;
        try
        {
            if (data == null)
            {
                RecordStore.deleteRecordStore(storeName);
            }
            else
            {
                rs = RecordStore.openRecordStore(storeName, true);
                if (rs.getNumRecords() > 0)
                {
                    rs.setRecord(1, data, 0, data.length);
                }
                else
                {
                    rs.addRecord(data, 0, data.length);
                }
            }
            success = true;
        }
        catch (Exception e)
        {

        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    // A failed save on close makes the result false, even though the record was
                    // already changed in memory.
                    if (!rs.closeRecordStore())
                    {
                        success = false;
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        return success;
    }

}
