import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One record store, opened for each read or write. Records are numbered from 1: record 1 holds the
 * volume level and record 2 the saved game.
 */
public final class SaveData {

    private String name;

    public SaveData(String name) {
        this.name = name;
    }

    /**
     * Returns null for a record that was never written.
     */
    public byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public void saveRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // Record ids are handed out in order, so empty records fill any gap below id.
                while (store.getNextRecordID() <= id) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(id, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
