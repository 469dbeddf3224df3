/*
 * Every kxml2 XmlPullParserException is rethrown as a CatalogFormatException carrying its message,
 * so callers see bad XML as one checked type besides IOException. name is refreshed after next and
 * nextText, so callers read the tag name from this object rather than from the parser.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser of a catalog over kxml2's parser. next() passes over text that
 * is only whitespace, so an indented catalog reads the same; name is the name
 * of the current tag.
 */
public class XmlReader {
    private final KXmlParser parser = new KXmlParser();
    public String name;

    public void setInput(InputStream is, String encoding) throws CatalogFormatException {
        try {
            parser.setInput(is, encoding);
        } catch (XmlPullParserException e) {
            throw new CatalogFormatException(e.getMessage());
        }
    }

    public void require(int type, String namespace, String name)
            throws CatalogFormatException, IOException {
        try {
            parser.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw new CatalogFormatException(e.getMessage());
        }
    }

    public int next() throws CatalogFormatException, IOException {
        try {
            int type = parser.next();
            // Skips any run of whitespace-only text events; a TEXT event holding other characters
            // is returned as it is.
            while (type == XmlPullParser.TEXT && parser.isWhitespace()) {
                type = parser.next();
            }
            // The pull parser gives a name only for tags and entity references, so name is null
            // after text or document events.
            name = parser.getName();
            return type;
        } catch (XmlPullParserException e) {
            throw new CatalogFormatException(e.getMessage());
        }
    }

    public String getAttributeValue(String namespace, String name) {
        return parser.getAttributeValue(namespace, name);
    }

    public String nextText() throws CatalogFormatException, IOException {
        try {
            // nextText reads the text of the current start tag and leaves the parser on the
            // matching end tag, so name is still that element's name.
            String text = parser.nextText();
            name = parser.getName();
            return text;
        } catch (XmlPullParserException e) {
            throw new CatalogFormatException(e.getMessage());
        }
    }
}
