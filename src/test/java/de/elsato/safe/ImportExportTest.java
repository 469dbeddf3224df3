/*
 * Drives the Safe MIDlet through its Import/Export screens and checks the entry list and the files
 * the emulator keeps under the user's home folder. One test exports a safe, starts over with an
 * empty safe and imports the file back. The other checks that a missing file, or a file that is
 * not a catalog, adds nothing. The location returned by openForm serves as the folder under
 * HOME/filesystem where exported files land and imported ones are looked for.
 */
package de.elsato.safe;

import static de.elsato.safe.Device.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ImportExportTest {
    /**
     * Emulator data folder: filesystem/ holds the device's files, and deleting suite-null lets the
     * next start create a new safe while the exported file stays.
     */
    private static final File HOME = new File(System.getProperty("user.home"), ".microemulator");

    /** Opens the Import or the Export form; returns the first location that it offers. */
    private static String openForm(int action, String title) {
        press("Import/Export");
        waitFor("Safe - Import/Export");
        // Index 0 picks Import and 1 picks Export, as the callers below use it.
        choice().setSelectedIndex(action, true);
        press("Ok");
        waitFor(title);
        return choice().getString(0);
    }

    private static void importFile(String name) {
        openForm(0, "Safe - Import");
        type("Path and filename:", name);
        // Only the bare name is typed, so the file must sit in the location the form offers first.
        press("OK");
    }

    @Test
    public void exportedEntriesImportIntoAnotherSafe() throws Exception {
        wipe();
        start();
        create("pw");
        add("mail", "ж one");
        add("bank", "two");
        add("gone", "three");
        ((List) waitFor("Safe")).setSelectedIndex(1, true);
        // The sorted list reads bank, gone, mail, so index 1 selected above deletes gone.
        press("Delete");
        waitFor("Safe - Delete Entry");
        press("Ok");
        assertArrayEquals(new String[] {"bank", "mail"}, entries());

        String root = openForm(1, "Safe - Export");
        press("OK");
        waitFor("Export finished.");
        assertArrayEquals(new String[] {"bank", "mail"}, entries());
        String catalog = new String(Files.readAllBytes(new File(HOME, "filesystem/" + root + "safe.xml").toPath()),
            StandardCharsets.UTF_8);
        // Splitting on the tag gives one more piece than there are tags, so two entries give three
        // pieces; the deleted entry is not exported.
        assertEquals("every entry that the list shows", 2, catalog.split("<EncryptedSafeElement>").length - 1);
        assertFalse("titles stay encrypted", catalog.contains("mail"));
        press("Exit");

        delete(new File(HOME, "suite-null"));
        start();
        create("pw");
        importFile("safe.xml");
        waitFor("Import finished.");
        assertArrayEquals(new String[] {"bank", "mail"}, entries());
        open("mail");
        waitFor("Safe - mail");
        // The Cyrillic content survives the export and import unchanged.
        assertEquals("ж one", field("Content:").getString());
    }

    @Test
    public void missingFileAndNonCatalogAddNothing() throws Exception {
        wipe();
        start();
        create("pw");
        // The form is opened only to learn its first location, then cancelled.
        String root = openForm(0, "Safe - Import");
        press("Cancel");
        importFile("missing.xml");
        waitFor("File does not exist. Please choose another file name and retry.");
        press("Done");
        assertEquals(0, entries().length);

        // Placing notes.txt in the first offered location is what lets the import find it and fail
        // at parsing instead.
        Files.write(new File(HOME, "filesystem/" + root + "notes.txt").toPath(), "just notes".getBytes());
        importFile("notes.txt");
        waitFor("Error while parsing the file. Import not finished.");
        press("Done");
        assertEquals(0, entries().length);
    }
}
