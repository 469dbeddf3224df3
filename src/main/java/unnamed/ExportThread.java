/*
 * Runs as a thread that writes a catalog file. It opens or empties the named file and writes the
 * header. It then reads each record of the "safe" store, rebuilds its fields into a RecordEntry
 * and passes on the entries not marked deleted, then writes the footer. The outcome, success or
 * the kind of failure, goes to the user as an alert handed to the Safe MIDlet.
 */
package unnamed;

import de.elsato.safe.Safe;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Writes every entry that is not marked deleted, as it is stored, to a catalog file. */
public final class ExportThread extends Thread {
    private Safe safe;
    private String fileName;

    public ExportThread(Safe safe, String fileName) {
        this.safe = safe;
        this.fileName = fileName;
    }

    public final void run() {
        try {
            FileConnection fc = (FileConnection)Connector.open("file:///" + fileName);
            // An existing file is cut to zero length, so a shorter export leaves no tail of the
            // old content; a missing one is created.
            if(fc.exists()) {
                fc.truncate(0);
            } else {
                fc.create();
            }
            OutputStream os = fc.openOutputStream();
            CatalogWriter cw = new CatalogWriter(os);
            cw.writeHeader();
            RecordStore rs = RecordStore.openRecordStore("safe", true);
            // With no filter, no comparator and keepUpdated false, records come in the order the
            // implementation chooses, and changes made during the export are not tracked.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            while(re.hasNextElement()) {
                int recordId = re.nextRecordId();
                // Fields are read in stored order: title and content as UTF, then the creation,
                // modified and synchronized times as longs, then the deleted flag.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(recordId)));
                RecordEntry se = new RecordEntry(dis.readUTF(), dis.readUTF(), dis.readLong(),
                    dis.readLong(), dis.readLong(), dis.readBoolean(), recordId);
                // Deleted entries stay in the store but are left out of the file.
                if(!se.deleted) {
                    cw.writeEntry(se);
                }
            }
            rs.closeRecordStore();
            cw.writeFooter();
            os.close();
            fc.close();

            // Reached only when every step above succeeded; the info alert closes after 1.5
            // seconds, while the error alerts below stay until dismissed.
            Alert al = new Alert("Safe - Info", "Export finished.", null,
                AlertType.INFO);
            al.setTimeout(1500);
            safe.showAlert(al);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            Alert al = new Alert("Safe - Error", "Error while accessing " +
                    "the file. Export not finished." + ioe.getMessage() + "...",
                    null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        } catch(SecurityException se) {
            Alert al = new Alert("Safe - Error", "Error: access to the " +
                    "file was denied for security reasons." + se.getMessage() + "...",
                    null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        } catch(RecordStoreException rse) {
            Alert al = new Alert("Safe - Error", "Problem with opening the " +
                    "recordstore. Export not finished." + rse.getMessage() + "...",
                    null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        }
    }
}
