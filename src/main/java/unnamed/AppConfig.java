package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The settings of Safe, kept in the record store "config". */
public final class AppConfig {
    private static AppConfig instance;

    /** Host name of the sync server; empty until it is set. */
    public String host = "";

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
            try {
                RecordStore rs = RecordStore.openRecordStore("config", true);
                if (rs.getNumRecords() == 1) {
                    instance.host = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
                }
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
                System.out.println("Error reading the settings: " + e.toString());
            } catch (IOException e) {
                System.out.println("Error reading the settings: " + e.toString());
            }
        }
        return instance;
    }

    /** Stores the settings so that they last from one start to the next. */
    public final void save() throws RecordStoreException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new DataOutputStream(baos).writeUTF(host);
        byte[] b = baos.toByteArray();
        RecordStore rs = RecordStore.openRecordStore("config", true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(b, 0, b.length);
        } else {
            rs.setRecord(1, b, 0, b.length);
        }
        rs.closeRecordStore();
    }
}
