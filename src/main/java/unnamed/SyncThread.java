/*
 * Runs one two-way synchronization between the local record store named safe and a remote service
 * on its own thread, and reports the outcome through an Alert shown by the Safe object. After the
 * server accepts the root password hash, it pushes local deletions, then never-synced records,
 * then records modified since their last sync, each in batches of at most ten sent as catalog XML.
 * It then pulls deleted, new and updated entries from the server until each fetch returns an empty
 * catalog, and refreshes the list. Any exception stops the remaining steps and shows an error
 * alert.
 */
package unnamed;

import de.elsato.safe.Safe;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SyncThread extends Thread {
    private Safe safe;
    
    public SyncThread(Safe safe) {
        this.safe = safe;
    }
    
    public final void run() {
        try {
            AppConfig ac = AppConfig.getInstance();
            SyncService ss = new SyncService();
            // The endpoint is built from the configured host, on port 8080 with the services path.
            ss._setProperty(javax.xml.rpc.Stub.ENDPOINT_ADDRESS_PROPERTY,
                    "http://" + ac.host + ":8080/services/");
            // A hash mismatch skips every push and pull step and shows a persistent error instead.
            if(ss.verifyRootHash(safe.rootPasswordHash)) {
                // отсылка удаленных записей
                for(boolean moreItems = false; moreItems == false; ) {
                    moreItems = true;
                    RecordStore rs = RecordStore.openRecordStore("safe", true);
                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    Vector entriesVector = new Vector();
                    
                    while(re.hasNextElement()) {
                        int recordId = re.nextRecordId();
                        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(recordId));
                        DataInputStream dis = new DataInputStream(bais);
                        // Each record is stored as two UTF strings, three longs and a boolean, in
                        // the argument order CatalogReader passes to RecordEntry. The store's
                        // record id is kept so the record can be changed later.
                        RecordEntry se = new RecordEntry(dis.readUTF(), dis.readUTF(), dis.readLong(),
                            dis.readLong(), dis.readLong(), dis.readBoolean(), recordId);

                        // проверяем ли хоть одна запись помечена как удаленная только 10 элементам
                        if(se.deleted == true) {
                            moreItems = false;
                            // Every match keeps the loop going, but only the first ten are sent
                            // per pass. For example, if each sent record is removed, 25 deleted
                            // records take three sending passes (10, 10, 5) plus a final empty
                            // one.
                            if(entriesVector.size() < 10) {
                                entriesVector.addElement(se);
                            }
                        }
                    }
                    
                    // Collection finishes and the store is closed before any record is changed
                    // through safe below.
                    rs.closeRecordStore();
                    
                    // записываем в xml catalog и писать на сервер.
                    CatalogWriter cw = new CatalogWriter();
                    cw.writeHeader();
                    while(!entriesVector.isEmpty()) {
                        RecordEntry se = (RecordEntry)entriesVector.firstElement();
                        entriesVector.removeElementAt(0);
                        cw.writeEntry(se);
                        // The entry is written to the catalog before the local record is removed
                        // through safe.
                        safe.deleteRecord(se.recordId);
                    }
                    cw.writeFooter();
                    ss.sendDeleted(cw.toString());
                }
                
                // отсылка новых записей
                for(boolean moreItems = false; moreItems == false; ) {
                    moreItems = true;
                    RecordStore rs = RecordStore.openRecordStore("safe", true);
                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    Vector entriesVector = new Vector();
                    
                    while(re.hasNextElement()) {
                        int recordId = re.nextRecordId();
                        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(recordId));
                        DataInputStream dis = new DataInputStream(bais);
                        RecordEntry se = new RecordEntry(dis.readUTF(), dis.readUTF(), dis.readLong(),
                            dis.readLong(), dis.readLong(), dis.readBoolean(), recordId);
                        
                        // проверяем есть ли записи, которые не были синхронизированы, но модифицированы
                        if(se.synchronizedTime < se.modifiedTime &&
                               se.synchronizedTime == 0) {
                            moreItems = false;
                            if(entriesVector.size() < 10) {
                                entriesVector.addElement(se);
                            }
                        }
                    }
                    
                    rs.closeRecordStore();
                    
                    // записываем в xml catalog и писать на сервер.
                    CatalogWriter cw = new CatalogWriter();
                    cw.writeHeader();
                    while(!entriesVector.isEmpty()) {
                        RecordEntry se = (RecordEntry)entriesVector.firstElement();
                        entriesVector.removeElementAt(0);
                        // Stamping with the current time makes the record fail the zero test once
                        // it is saved, which is what lets this loop end; the sent XML carries the
                        // new stamp too.
                        se.synchronizedTime = System.currentTimeMillis();
                        // The record is replaced by deleting it and then saving it again with the
                        // new stamp.
                        safe.deleteRecord(se.recordId);
                        safe.saveRecord(se);
                        cw.writeEntry(se);
                    }
                    cw.writeFooter();
                    ss.sendNew(cw.toString());
                }
                // отсылка измененных записей на удаленный сервер
                for(boolean moreItems = false; moreItems == false; ) {
                    moreItems = true;
                    RecordStore rs = RecordStore.openRecordStore("safe", true);
                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    Vector entriesVector = new Vector();
                    
                    while(re.hasNextElement()) {
                        int recordId = re.nextRecordId();
                        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(recordId));
                        DataInputStream dis = new DataInputStream(bais);
                        RecordEntry se = new RecordEntry(dis.readUTF(), dis.readUTF(), dis.readLong(),
                            dis.readLong(), dis.readLong(), dis.readBoolean(), recordId);
                        
                        // проверяем есть ли записи, которые модифицированы после прошлой
                        // синхронизации и не помечены как удаленные, не более 10 элементов
                        if(se.synchronizedTime < se.modifiedTime &&
                               se.synchronizedTime != 0 &&
                               se.deleted == false) {
                            moreItems = false;
                            if(entriesVector.size() < 10) {
                                entriesVector.addElement(se);
                            }
                        }
                    }
                    
                    rs.closeRecordStore();
                    
                    // записываем в xml catalog и писать на сервер.
                    CatalogWriter cw = new CatalogWriter();
                    cw.writeHeader();
                    while(!entriesVector.isEmpty()) {
                        RecordEntry se = (RecordEntry)entriesVector.firstElement();
                        entriesVector.removeElementAt(0);
                        // A stamp at or past modifiedTime takes the record out of this phase's
                        // condition once it is saved.
                        se.synchronizedTime = System.currentTimeMillis();
                        safe.deleteRecord(se.recordId);
                        safe.saveRecord(se);
                        cw.writeEntry(se);
                    }
                    cw.writeFooter();
                    ss.sendUpdated(cw.toString());
                }
                
                // пул удаленных записей
                for(boolean moreEntries = true; moreEntries == true; ) {
                    String xmlStr = ss.fetchDeleted();
                    
                    CatalogReader cr = new CatalogReader();
                    Vector entries = cr.parse(xmlStr);
                    if(entries.size() == 0) {
                        moreEntries = false;
                    }
                    
                    for(int i = 0; i < entries.size(); i++) {
                        RecordEntry se = (RecordEntry)entries.elementAt(i);
                        safe.deleteMatchingEntry(se);
                    }
                }
                
                for(boolean moreEntries = true; moreEntries == true; ) {
                    String xmlStr = ss.fetchNew();
                    
                    CatalogReader cr = new CatalogReader();
                    Vector entries = cr.parse(xmlStr);
                    if(entries.size() == 0) {
                        moreEntries = false;
                    }
                    
                    for(int i = 0; i < entries.size(); i++) {
                        RecordEntry se = (RecordEntry)entries.elementAt(i);
                        safe.saveRecord(se);
                    }
                }
                
                for(boolean moreEntries = true; moreEntries == true; ) {
                    String xmlStr = ss.fetchUpdated();
                    
                    CatalogReader cr = new CatalogReader();
                    Vector entries = cr.parse(xmlStr);
                    if(entries.size() == 0) {
                        moreEntries = false;
                    }
                    
                    for(int i = 0; i < entries.size(); i++) {
                        RecordEntry se = (RecordEntry)entries.elementAt(i);
                        // An updated entry replaces its local match: the match is deleted first,
                        // then the server copy is saved.
                        safe.deleteMatchingEntry(se);
                        safe.saveRecord(se);                        
                    }
                }
                
                // обновляем список в экране Safe                
                safe.refreshList();
                // The success alert closes itself after 1.5 seconds, while both error alerts stay
                // until dismissed.
                Alert al = new Alert("Safe - Info", "Synchronization finished.", null,
                    AlertType.INFO);
                al.setTimeout(1500);
                safe.showAlert(al);
            } else {
                Alert al = new Alert("Safe - Error", "Root passwords are not equal. " +
                        "Synchronization aborted.", null, AlertType.ERROR);
                al.setTimeout(Alert.FOREVER);
                safe.showAlert(al);
            }
        } catch(Exception e) {
            // Steps already completed are not undone; the exception message is appended to the
            // alert text.
            Alert al = new Alert("Safe - Error", "Error while synchronizing. " +
                    "Synchronization not finished." + e.getMessage() + "...",
                    null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            safe.showAlert(al);
        }
    }
}
