/*
 * Runs synchronization against a server started as a separate Java process from
 * stubs/SyncServer.java on port 8080, which keeps its catalogs in the server folder under the
 * user's home folder. The test places new.xml, updated.xml and deleted.xml there for the app to
 * fetch, and reads safe.xml to see what the app sent. The server must have printed its first line
 * before the app synchronizes. It is stopped after each test.
 */
package unnamed;

import static de.elsato.safe.Device.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

public class SyncTest {
    private final File folder = new File(System.getProperty("user.home"), "server");
    private Process server;

    /** Starts the stand-in sync server of stubs/ with the root password. */
    private void startServer(String rootPassword) throws Exception {
        delete(folder);
        folder.mkdirs();
        // Errors go to the same stream as normal output, so the single reader sees stack traces
        // too.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
            "stubs/SyncServer.java", rootPassword, folder.getPath()).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Reading the first line blocks until the server has bound its port and printed its
        // banner.
        String first = out.readLine();
        assertTrue(first, first.startsWith("SyncServer listening"));
        // Keeps reading the server's output so that every further line is echoed.
        new Thread() {
            public void run() {
                try {
                    for (String line = out.readLine(); line != null; line = out.readLine()) {
                        System.out.println("server: " + line);
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            // Waiting for the process to end frees port 8080 before the next test starts a server.
            server.destroy();
            server.waitFor();
        }
    }

    private String serverFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Puts a catalog of the entry, encrypted under "pw", into the server's folder. */
    private void putOnServer(String name, String title, String content, long creationTime) throws Exception {
        CatalogWriter cw = new CatalogWriter();
        cw.writeHeader();
        cw.writeEntry(new RecordEntry(encrypted("pw", title), encrypted("pw", content), creationTime, 5, 5, false));
        cw.writeFooter();
        Files.write(new File(folder, name).toPath(), cw.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static long creationTime(String catalog, String encryptedTitle) {
        String entry = catalog.substring(catalog.indexOf("<Title>" + encryptedTitle + "</Title>"));
        // The tag <Создан> is 8 characters long, so adding 8 skips past it to the value; the
        // search starts at the entry's title, so it reads that entry's creation time.
        return Long.parseLong(entry.substring(entry.indexOf("<Создан>") + 8, entry.indexOf("</Создан>")));
    }

    private static void synchronize(String alert) {
        waitFor("Safe");
        press("Synchronize");
        waitFor(alert);
    }

    @Test
    public void synchronizesBothWaysWithTheServer() throws Exception {
        startServer("pw");
        wipe();
        start();
        create("pw");
        press("Settings");
        waitFor("Safe - Settings");
        type("Sync server host:", "localhost");
        press("Ok");
        press("Exit");
        start();
        login("pw");
        press("Settings");
        waitFor("Safe - Settings");
        assertEquals("the host lasts from one start to the next", "localhost", field("Sync server host:").getString());
        press("Back");

        add("a", "1");
        add("b", "2");
        add("c", "3");
        add("e", "5");
        synchronize("Synchronization finished.");
        String sent = serverFile("safe.xml");
        assertEquals(4, sent.split("<EncryptedSafeElement>").length - 1);

        open("b");
        waitFor("Safe - b");
        type("Content:", "22");
        press("Modify");
        ((List) waitFor("Safe")).setSelectedIndex(2, true);
        // The sorted list reads a, b, c, e, so index 2 selected above deletes c.
        press("Delete");
        waitFor("Safe - Delete Entry");
        press("Ok");
        add("d", "4");
        putOnServer("new.xml", "n", "6", 7);
        // Entries are matched by creation time: updated.xml gives a's creation time to a2 and
        // deleted.xml gives e's to e, so the app replaces a and removes e, as the list check below
        // shows.
        putOnServer("updated.xml", "a2", "11", creationTime(sent, encrypted("pw", "a")));
        putOnServer("deleted.xml", "e", "5", creationTime(sent, encrypted("pw", "e")));
        synchronize("Synchronization finished.");

        String kept = serverFile("safe.xml");
        assertTrue("modified entry replaced", kept.contains(encrypted("pw", "22")));
        assertFalse(kept.contains(encrypted("pw", "2")));
        assertFalse("deleted entry removed", kept.contains(encrypted("pw", "c")));
        assertTrue("new entry added", kept.contains(encrypted("pw", "d")));
        assertEquals(4, kept.split("<EncryptedSafeElement>").length - 1);
        assertArrayEquals(new String[] {"a2", "b", "d", "n"}, entries());
        // fetchNew took the single entry, which leaves new.xml as an empty catalog.
        assertEquals("", serverFile("new.xml").replaceAll(".*<SafeCatalog version=\"2\"/>", ""));

        synchronize("Synchronization finished.");
        // A third run finds nothing to send, so safe.xml stays unchanged.
        assertEquals("nothing is pending", kept, serverFile("safe.xml"));
        assertArrayEquals(new String[] {"a2", "b", "d", "n"}, entries());
    }

    @Test
    public void otherRootPasswordOrNoServerStopsTheSynchronization() throws Exception {
        // The server compares hashes against the hash of other, not pw, so verification fails.
        startServer("other");
        wipe();
        start();
        create("pw");
        // Setting the host on the config instance skips the settings screen.
        AppConfig.getInstance().host = "localhost";
        add("a", "1");
        synchronize("Root passwords are not equal. Synchronization aborted.");
        // The abort comes before any catalog is sent, so safe.xml is never created.
        assertFalse("nothing is sent", new File(folder, "safe.xml").exists());
        press("Done");
        // With the server gone, the next synchronization cannot connect.
        stopServer();
        synchronize("Error while synchronizing. Synchronization not finished.");
    }
}
