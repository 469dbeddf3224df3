/*
 * Serializes RecordEntry objects as a version 2 SafeCatalog XML document, either into a caller's
 * OutputStream or into an internal buffer that toString returns as text. Callers call writeHeader
 * once, writeEntry once per record and writeFooter last. writeFooter flushes, so toString should
 * follow it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public final class CatalogWriter {
    private XmlWriter xmlWriter = new XmlWriter();
    /**
     * Set only by the no-argument constructor; whether it is null tells toString which source to
     * use.
     */
    private ByteArrayOutputStream baos;
    
    public CatalogWriter(OutputStream out) throws IOException {
        xmlWriter.setOutput(out, "UTF-8");
    }
    
    public CatalogWriter() throws IOException {
        baos = new ByteArrayOutputStream();
        xmlWriter.setOutput(baos, "UTF-8");
    }
    
    public final void writeHeader() throws IOException {
        xmlWriter.startDocument(null, null);
        xmlWriter.startTag("", "SafeCatalog");
        // The version attribute is added while the SafeCatalog start tag is still open, before any
        // entry is written; CatalogReader accepts only this value.
        xmlWriter.attribute(null, "version", "2");
    }
    
    public final void writeFooter() throws IOException {
        xmlWriter.endTag("", "SafeCatalog");
        xmlWriter.endDocument();
        xmlWriter.flush();
    }
    
    /**
     * The six children are written in the order CatalogReader reads them, and each timestamp is
     * written as a decimal string so that parseLong can read it back.
     */
    public final void writeEntry(RecordEntry entry) throws IOException {
        xmlWriter.startTag("", "EncryptedSafeElement");
        xmlWriter.startTag("", "Title");
        xmlWriter.text(entry.title);
        xmlWriter.endTag("", "Title");
        xmlWriter.startTag("", "Содержание");
        xmlWriter.text(entry.content);
        xmlWriter.endTag("", "Содержание");
        xmlWriter.startTag("", "Создан");
        xmlWriter.text(Long.toString(entry.creationTime));
        xmlWriter.endTag("", "Создан");
        xmlWriter.startTag("", "LastModified");
        xmlWriter.text(Long.toString(entry.modifiedTime));
        xmlWriter.endTag("", "LastModified");
        xmlWriter.startTag("", "LastSynchronized");
        xmlWriter.text(Long.toString(entry.synchronizedTime));
        xmlWriter.endTag("", "LastSynchronized");	
        xmlWriter.startTag("", "Удален");
        xmlWriter.text(String.valueOf(entry.deleted));
        xmlWriter.endTag("", "Удален");
        xmlWriter.endTag("", "EncryptedSafeElement");
    }
    
    /**
     * In the buffered case the bytes are decoded as UTF-8, falling back to the platform default
     * charset only if UTF-8 is unsupported.
     */
    public final String toString() {
        if(baos != null)
            try {
                return new String(baos.toByteArray(), "UTF-8");
            } catch(UnsupportedEncodingException e) {
                return baos.toString();
            }
        else
            return xmlWriter.toString();
    }
}
