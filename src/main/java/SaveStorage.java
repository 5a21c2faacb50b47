/*
 * Keeps save data in record stores named by a fixed prefix plus a slot index, with one record per
 * store. Writing replaces the whole store, and failures come back as false or null instead of
 * exceptions.
 */
import javax.microedition.rms.RecordStore;

public class SaveStorage {

    /**
     * Opens without creating, so a missing store throws and gives false.
     */
    public static boolean hasRecord(int index) {

        try {

            RecordStore store = RecordStore.openRecordStore("GLPool2DSaveBeta" + index, false);
            store.closeRecordStore();
            store = null;
            return true;
        } catch (Exception e) {

            return false;

        }

    }

    public static boolean saveRecord(int index, byte[] data, int length) {

        boolean deleted;

        // Keep deleting until no store with this name is left.
        do {

            deleted = false;

            try {

                // Deleting throws once no store is left, which ends the loop, so the record added
                // below is the first in a fresh store and gets ID 1.
                RecordStore.deleteRecordStore("GLPool2DSaveBeta" + index);
                deleted = true;

            } catch (Exception e) {

            }

        } while (deleted);

        RecordStore store = null;
        try {

            store = RecordStore.openRecordStore("GLPool2DSaveBeta" + index, true);
            store.addRecord(data, 0, length);
            store.closeRecordStore();
            store = null;
            return true;
        } catch (Exception e) {

            if (store != null) try { store.closeRecordStore(); } catch (Exception ignored) { }
            return false;
        }
    }

    public static byte[] loadRecord(int index) {

        byte[] data = null;

        RecordStore store = null;
        try {

            store = RecordStore.openRecordStore("GLPool2DSaveBeta" + index, false);
            // Record 1 is the only one saveRecord writes; any failure returns null.
            data = store.getRecord(1);
            store.closeRecordStore();
            store = null;

        } catch (Exception e) {
            if (store != null) try { store.closeRecordStore(); } catch (Exception ignored) { }
        }
        return data;
    }

}
