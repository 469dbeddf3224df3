/*
 * Runs as a thread that reads a catalog file into the safe. It checks that the file exists and is
 * readable, warning and returning otherwise. It then parses the whole stream into a Vector of
 * RecordEntry objects and hands each one to the Safe MIDlet to save. After that it refreshes the
 * list once and reports success. I/O, security and catalog format failures each end in an error
 * alert that stays until dismissed.
 */
package unnamed;

import de.elsato.safe.Safe;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class ImportThread extends Thread {
    private Safe safe;
    private String fileName;
    
    public ImportThread(Safe safe, String fileName) {
        this.safe = safe;
        this.fileName = fileName;
    }
    
    public final void run() {
        try {
            FileConnection fc = (FileConnection)Connector.open("file:///" +
                    fileName);
            
            // Each early return closes the connection itself, because the normal close further
            // down is skipped.
            if(!fc.exists()) {
                Alert al = new Alert("Safe - Warning",
                        "File does not exist. Please choose another file " +
                        "name and retry.", null, AlertType.WARNING);
                al.setTimeout(Alert.FOREVER);
                safe.showAlert(al);
                fc.close();
                return;
            }
            
            if(!fc.canRead()) {
                Alert al = new Alert("Safe - Warning",
                        "File is not readable. Please choose another file " +
                        "name and retry.", null, AlertType.WARNING);
                al.setTimeout(Alert.FOREVER);
                safe.showAlert(al);
                fc.close();
                return;
            }
            
            CatalogReader cr = new CatalogReader();
            InputStream is = fc.openInputStream();
            // The whole file is parsed before anything is saved, so a CatalogFormatException stops
            // the import before any entry reaches saveRecord.
            Vector items = cr.parseStream(is);
            is.close();
            // Entries are passed on in the order the parser returned them.
            for(int i = 0; i < items.size(); i++) {
                RecordEntry se = (RecordEntry)items.elementAt(i);
                safe.saveRecord(se);
            }
            
            fc.close();
            
            // The list is refreshed once after all saves, not once per entry.
            safe.refreshList();

            Alert al = new Alert("Safe - Info", "Import finished.", null,
                AlertType.INFO);
            // 1500 ms is enough for a success note; the error alerts use Alert.FOREVER instead.
            al.setTimeout(1500);
            safe.showAlert(al);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            System.out.println(ioe.getMessage());
            Alert al = new Alert("Safe - Error", "Error while accessing " +
                    "the file. Import not finished." + ioe.getMessage() + "...",
                    null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        } catch(SecurityException se) {
            System.out.println(se.getMessage());
            Alert al = new Alert("Safe - Error", "Error: access to the " +
                    "file was denied for security reasons." + 
                    se.getMessage() + "...", null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        } catch(CatalogFormatException cfe) {
            cfe.printStackTrace();
            System.out.println(cfe.getMessage());
            Alert al = new Alert("Safe - Error", "Error while parsing the file. " +
                    "Import not finished." + cfe.getMessage() + "...", null,
                    AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        }
    }
}
