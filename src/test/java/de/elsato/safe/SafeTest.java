/*
 * Tests root password handling and entries of the Safe MIDlet by pressing buttons and typing into
 * the emulated screens, and by opening the MIDlet's record store "safe" directly. Each test starts
 * from a wiped device, so the first start shows the welcome screen that sets the root password.
 * Later starts in the same test ask for that password. This lets the tests check that entries come
 * back readable after a restart and after the root password changes.
 */
package de.elsato.safe;

import static de.elsato.safe.Device.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SafeTest {
    @Before
    public void newDevice() {
        wipe();
    }

    @Test
    public void firstStartSetsRootPasswordAndLaterStartsAskForIt() {
        Safe safe = start();
        waitFor("Safe - Welcome");
        type("New root password:", "pw");
        // The two passwords differ only in letter case, and that is enough to be refused.
        type("Verify root password:", "pW");
        press("Ok");
        waitFor("\"New password\" and \"verify new password\" do not match.");
        press("Done");
        create("pw");
        assertEquals(0, entries().length);
        press("Exit");
        // A null MIDlet context shows the emulator no longer holds this instance.
        assertNull("Exit ends the MIDlet", MIDletBridge.getMIDletContext(safe));

        start();
        login("wrong");
        waitFor("Root password incorrect. Please retry.");
        press("Done");
        login("pw");
        assertEquals(0, entries().length);
    }

    @Test
    public void entriesAreSortedShownModifiedAndDeleted() throws Exception {
        start();
        create("pw");
        add("bank", "pin ä ж");
        add("alpha\nmail", "x");
        // The newline in the title is shown as a space, and the titles are listed in sorted order.
        assertArrayEquals(new String[] {"alpha mail", "bank"}, entries());

        open("bank");
        waitFor("Safe - bank");
        assertEquals("pin ä ж", field("Content:").getString());
        type("Content:", "new pin ж");
        press("Modify");
        open("bank");
        waitFor("Safe - bank");
        assertEquals("new pin ж", field("Content:").getString());
        press("Back");

        ((List) waitFor("Safe")).setSelectedIndex(0, true);
        // Index 0 selected above is alpha mail, which leaves only bank.
        press("Delete");
        waitFor("Safe - Delete Entry");
        press("Ok");
        waitFor("Safe");
        assertArrayEquals(new String[] {"bank"}, entries());
        // Passing false opens the existing store without creating one.
        RecordStore records = RecordStore.openRecordStore("safe", false);
        assertEquals("the deleted entry's record stays for synchronization", 2, records.getNumRecords());
        records.closeRecordStore();
    }

    @Test
    public void changeRootPasswordEncryptsEntriesAgain() throws Exception {
        start();
        create("old");
        add("mail", "secret ж");
        press("Exit");

        start();
        waitFor("Safe - Password");
        press("Change root password");
        waitFor("Safe - Change Root Password");
        type("Current root password:", "wrong");
        type("New root password:", "new");
        type("Verify new root password:", "new");
        press("Ok");
        waitFor("Current root password incorrect. Please retry.");
        press("Done");
        waitFor("Safe - Change Root Password");
        type("Current root password:", "old");
        // The new password field still holds new from the first try, so only the verify field is
        // wrong here; the form keeps typed values across error alerts.
        type("Verify new root password:", "neW");
        press("Ok");
        waitFor("\"New root password\" and \"verify new root password\" not equal. Please retry.");
        press("Done");
        waitFor("Safe - Change Root Password");
        type("Verify new root password:", "new");
        press("Ok");
        assertArrayEquals(new String[] {"mail"}, entries());
        press("Exit");

        start();
        login("old");
        waitFor("Root password incorrect. Please retry.");
        press("Done");
        login("new");
        open("mail");
        waitFor("Safe - mail");
        assertEquals("secret ж", field("Content:").getString());
        press("Back");
        press("Exit");

        start();
        RecordStore records = RecordStore.openRecordStore("safe", false);
        // A one-byte record that holds no readable entry makes the password change fail and brings
        // up the record store error below. It is deleted again before logging in, so the final
        // check reads only the entry mail.
        int unreadable = records.addRecord(new byte[] {0}, 0, 1);
        records.closeRecordStore();
        waitFor("Safe - Password");
        press("Change root password");
        waitFor("Safe - Change Root Password");
        type("Current root password:", "new");
        type("New root password:", "newer");
        type("Verify new root password:", "newer");
        press("Ok");
        waitFor("Problem with writing data into the recordstore.");
        press("Done");
        records = RecordStore.openRecordStore("safe", false);
        records.deleteRecord(unreadable);
        records.closeRecordStore();
        press("Cancel");
        login("new");
        open("mail");
        waitFor("Safe - mail");
        assertEquals("an error leaves every entry under the old root password", "secret ж", field("Content:").getString());
    }
}
