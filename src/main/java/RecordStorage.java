/*
 * Keeps one byte array as record 1 of a record store, by default the store named in storeName. A
 * write adds the record when the store is empty and overwrites record 1 otherwise. Every failure
 * is swallowed: a failed write does nothing, a failed read returns null, and the store is closed
 * in finally either way.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStorage
{
    public static String storeName = "PMDATA";

    public static final void writeData (byte[] data)
    {
        writeRecord (data, storeName);
    }

    public static final void writeRecord (byte[] data, String name)
    {
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore (name, true)) != null) {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord (data, 0, data.length);
                }
                else {
                    rs.setRecord (1, data, 0, data.length);
                }
            }
        } catch (Exception e) {
            return;
        } finally {
            closeStore (rs);
        }
    }

    public static final byte[] readData()
    {
        return readRecord (storeName);
    }

    public static final byte[] readRecord (String name)
    {
        RecordStore rs = null;
        byte[] data = null;
        try {
            // Opening with create set means reading a store that never existed creates it empty;
            // getRecord then fails and null comes back.
            if ((rs = RecordStore.openRecordStore (name, true)) != null) {
                data = rs.getRecord (1);
            }
        } catch (Exception e) {
            return data;
        } finally {
            closeStore (rs);
        }
        return data;
    }

    private static final void closeStore (RecordStore rs)
    {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
