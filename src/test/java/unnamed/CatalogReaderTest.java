/*
 * Checks that CatalogReader parses a catalog laid out with indentation and line breaks, and that
 * CatalogWriter writes the Cyrillic tag names unchanged.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class CatalogReaderTest {
    @Test
    public void readsAnIndentedCatalog() throws Exception {
        // Content, creation time and the deleted flag use Cyrillic tag names, and whitespace sits
        // between every tag.
        String catalog = "<?xml version='1.0' encoding='UTF-8' ?>\n<SafeCatalog version=\"2\">\n"
            + "  <EncryptedSafeElement>\n    <Title>VGl0bGU=</Title>\n    <Содержание>Qm9keQ==</Содержание>\n"
            + "    <Создан>11</Создан>\n    <LastModified>22</LastModified>\n"
            + "    <LastSynchronized>33</LastSynchronized>\n    <Удален>true</Удален>\n"
            + "  </EncryptedSafeElement>\n</SafeCatalog>\n";
        Vector entries = new CatalogReader().parse(catalog);
        assertEquals(1, entries.size());
        RecordEntry entry = (RecordEntry) entries.elementAt(0);
        // Title and content come back still Base64 encoded; the reader does not decode them.
        assertEquals("VGl0bGU=", entry.title);
        assertEquals("Qm9keQ==", entry.content);
        assertEquals(11, entry.creationTime);
        assertEquals(22, entry.modifiedTime);
        assertEquals(33, entry.synchronizedTime);
        assertTrue(entry.deleted);
    }

    @Test
    public void writtenCatalogIsUnicodeText() throws Exception {
        CatalogWriter cw = new CatalogWriter();
        cw.writeHeader();
        cw.writeEntry(new RecordEntry("VGl0bGU=", "Qm9keQ==", 11, 22, 33, false));
        cw.writeFooter();
        // Passing the whole catalog as the message shows it when the tag is missing.
        assertTrue(cw.toString(), cw.toString().contains("<Содержание>Qm9keQ==</Содержание>"));
    }
}
