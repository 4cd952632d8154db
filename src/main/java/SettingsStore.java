/*
 * Keeps one settings string in record 1 of the "_HeroSave" record store and caches it in a static
 * field. loadSettings opens the store only on the first call: it reads the record, or writes a
 * default string if the store is empty, then closes the store. saveSettings encodes the string
 * with writeUTF and overwrites record 1, opening and closing the store itself when none is open.
 * The cached value is replaced after every save, even one whose write failed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SettingsStore {

    static RecordStore store;

    /**
     * Set after the first successful open, so the record is read only once per run.
     */
    static boolean loaded = false;

    static String settings;

    private SettingsStore() {
        super();
    }

    /**
     * On a newly created store, the first added record gets ID 1, which every later read and
     * setRecord uses.
     */
    private static void writeDefaultSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataos = new DataOutputStream(baos);
        byte[] data;

        try {
            try {
                settings = "A@" + 0 + "/" +
                        "B*" + 0 + "~" +
                        "C^" + 0 + "(" +
                        "D)" + 0 + "!" +
                        "E#" + 0 + "%" +
                        "F&" + 0 + "$" + "::::::lv" + 0;


                dataos.writeUTF(settings);
                data = baos.toByteArray();
                dataos.close();
            } catch (IOException ioe) {
                System.out.println(ioe);
                // Turns the encoding failure into a RecordStoreException so a single handler
                // closes the store.
                throw new RecordStoreException();
            }

            store.addRecord(data, 0, data.length);

        } catch (RecordStoreException rse) {
            closeStore();
            System.out.println(rse);
        }
    }

    private static void openStore() {
        try {
            store = RecordStore.openRecordStore("_HeroSave", true);

            // Once loaded, this returns early and leaves the store open for the caller to write to
            // and close.
            if (loaded) {
                return;
            }

            if (store.getNumRecords() == 0) {
                writeDefaultSettings();
            } else {
                byte[] data = store.getRecord(1);
                if (data != null) {
                    try {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
                        settings = dis.readUTF();
                        dis.close();
                        // An empty stored string is replaced by the default. saveSettings sees the
                        // open store and writes it straight into record 1.
                        if (settings.equals("")) {
                            settings = "A@" + 0 + "/" +
                                    "B*" + 0 + "~" +
                                    "C^" + 0 + "(" +
                                    "D)" + 0 + "!" +
                                    "E#" + 0 + "%" +
                                    "F&" + 0 + "$" + "::::::lv" + 0;

                            saveSettings(settings);
                        }
                    } catch (IOException ioe) {
                    }
                }
            }

            loaded = true;

        } catch (RecordStoreException e) {
            System.out.println(e);
        }
    }

    private static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException rse) {
            }
            store = null;
        }
    }

    static void saveSettings(String newSettings) {
        try {

            byte[] data;

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dataos = new DataOutputStream(baos);
                dataos.writeUTF(newSettings);
                data = baos.toByteArray();
                dataos.close();
            } catch (IOException ioe) {
                throw new RecordStoreException();
            }

            // With no open store, this opens one, writes, and closes it in finally so the store is
            // not left open.
            if (store == null) {
                openStore();
                try {
                    store.setRecord(1, data, 0, data.length);
                } finally {
                    closeStore();
                }
            } else {
                store.setRecord(1, data, 0, data.length);
            }

        } catch (RecordStoreException rse) {
        }
        // The cache changes even if the write above failed.
        settings = newSettings;
    }

    /**
     * Only the first call touches storage; later calls return the cached string.
     */
    static String loadSettings() {
        if (!loaded) {
            openStore();
            closeStore();
        }
        return settings;
    }
}
