package unnamed;

import org.kxml2.io.KXmlSerializer;

/** Writes the XML of a catalog: kxml2's serializer. */
public class XmlWriter extends KXmlSerializer {
}
