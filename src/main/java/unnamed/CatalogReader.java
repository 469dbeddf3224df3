/*
 * Turns a SafeCatalog XML document into a Vector of RecordEntry objects, reading the format that
 * CatalogWriter produces. parse encodes the string as UTF-8 and hands the bytes to parseStream,
 * which walks the document with a pull parser. Only version 2 catalogs are read, and any other
 * version gives an empty Vector. Each EncryptedSafeElement must hold exactly six text-only child
 * elements. Their names and values are gathered first and then matched by name to build one entry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

public final class CatalogReader {
    /**
     * Entry point for callers that hold the catalog as a string; the UTF-8 bytes match the
     * encoding that parseStream tells the parser to use.
     */
    public final Vector parse(String catalog) throws CatalogFormatException, IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(catalog.getBytes("UTF-8"));
        return parseStream(bais);
    }
    
    public static Vector parseStream(InputStream is) throws CatalogFormatException,
        IOException {
        Vector vector = new Vector();

        XmlReader xmlParser = new XmlReader();
        xmlParser.setInput(is, "UTF-8");
        xmlParser.require(XmlPullParser.START_DOCUMENT, null, null);
        xmlParser.next();
        xmlParser.require(XmlPullParser.START_TAG, null, "SafeCatalog");
        // A missing or non-numeric version attribute makes parseInt throw NumberFormatException,
        // which is not wrapped in CatalogFormatException.
        int version = Integer.parseInt(xmlParser.getAttributeValue(null, "version"));
        // Versions other than 2 fall through the switch, so the Vector comes back empty instead of
        // the call failing.
        switch(version) {
            case 2: {
                String[] elementNames = new String[6];
                String[] elementValues = new String[6];
                // Each pass consumes one EncryptedSafeElement; the loop stops at the first END_TAG
                // it lands on, which is the closing SafeCatalog tag after the last element.
                for(int i = xmlParser.next(); i != XmlPullParser.END_TAG; i = xmlParser.next()) { // EncryptedSafeElement
                    xmlParser.require(XmlPullParser.START_TAG, null, "EncryptedSafeElement");
                    xmlParser.next();
                    // Each of the six slots records the tag name the parser is on, then nextText
                    // reads its text and leaves the parser on the matching end tag, which the
                    // following require checks.
                    elementNames[0] = xmlParser.name; // Title
                    xmlParser.require(XmlPullParser.START_TAG, null, null);
                    elementValues[0] = xmlParser.nextText();
                    xmlParser.require(XmlPullParser.END_TAG, null, null);
                    xmlParser.next();
                    elementNames[1] = xmlParser.name; // Содержание
                    xmlParser.require(XmlPullParser.START_TAG, null, null);
                    elementValues[1] = xmlParser.nextText();
                    xmlParser.require(XmlPullParser.END_TAG, null, null);
                    xmlParser.next();
                    elementNames[2] = xmlParser.name; // Создан
                    xmlParser.require(XmlPullParser.START_TAG, null, null);
                    elementValues[2] = xmlParser.nextText();
                    xmlParser.require(XmlPullParser.END_TAG, null, null);
                    xmlParser.next();
                    elementNames[3] = xmlParser.name; // LastModified
                    xmlParser.require(XmlPullParser.START_TAG, null, null);
                    elementValues[3] = xmlParser.nextText();
                    xmlParser.require(XmlPullParser.END_TAG, null, null);
                    xmlParser.next();
                    elementNames[4] = xmlParser.name; // LastSynchronized
                    xmlParser.require(XmlPullParser.START_TAG, null, null);
                    elementValues[4] = xmlParser.nextText();
                    xmlParser.require(XmlPullParser.END_TAG, null, null);	
                    xmlParser.next();
                    elementNames[5] = xmlParser.name; // Удален
                    xmlParser.require(XmlPullParser.START_TAG, null, null);
                    elementValues[5] = xmlParser.nextText();
                    xmlParser.require(XmlPullParser.END_TAG, null, null);
                    xmlParser.next();
                    // Exactly six children are read, so a missing child fails the START_TAG check
                    // above and a seventh child fails this check.
                    xmlParser.require(XmlPullParser.END_TAG, null, "EncryptedSafeElement");
                    // создаем запись с ее значениями из элементов, прочитанных из
                    // внешнего сейфа, и используем текущую метку времени
                    // System.currentTimeMillis(), когда сейф создан, изменен и синхронизирован
                    String title = "";
                    String content = "";
                    // Timestamps whose tag is absent all default to the same parse-time value; for
                    // example, an element without Создан keeps created equal to now.
                    long now = System.currentTimeMillis();
                    long created = now;
                    long lastModified = now;
                    long lastSynchronized = now;
                    boolean deleted = false;
                    // Matching by name makes the order of the six children irrelevant. An unknown
                    // name is ignored, and a repeated name keeps its last value. Timestamps must
                    // be decimal longs, or parseLong throws.
                    for(int j = 0; j < elementNames.length; j++) {
                        if(elementNames[j].equals("Title")) {
                            title = elementValues[j];
                        }
                        if(elementNames[j].equals("Содержание")) {
                            content = elementValues[j];
                        }
                        if(elementNames[j].equals("Создан")) {
                            created = Long.parseLong(elementValues[j]);
                        }
                        if(elementNames[j].equals("LastModified")) {
                            lastModified = Long.parseLong(elementValues[j]);
                        }
                        if(elementNames[j].equals("LastSynchronized")) {
                            lastSynchronized = Long.parseLong(elementValues[j]);
                        }
                        if(elementNames[j].equals("Удален")) {
                            // Only the exact text true marks deletion, so TRUE or 1 read as false.
                            deleted = elementValues[j].equals("true");
                        }
                    }
                    vector.addElement(new RecordEntry(title,
                        content, created, lastModified, lastSynchronized, deleted));
                }
                break;
            }
        }
        return vector;
    }
}
