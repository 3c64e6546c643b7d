package com.fenrebex.tools;

import java.io.StringReader;

import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderJDOMFactory;
import org.xml.sax.InputSource;

/**
 * Helpers for parsing XML safely with JDOM.
 *
 */
public final class SAXUtil
{
    private SAXUtil() {}

    /**
     * Returns a builder on {@code factory} that resolves no external entities and reads no external document
     * type definition: each is read as empty. A document type declared inside the document is still read, so a
     * validating factory still validates against it.
     *
     * @param factory The factory of the underlying SAX parser, for example a DTD-validating one.
     * @return The builder.
     */
    public static SAXBuilder safeSAXBuilder(XMLReaderJDOMFactory factory)
    {
        SAXBuilder builder = new SAXBuilder(factory);
        // External general and parameter entities are never fetched.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Every external entity or external DTD resolves to empty input, so nothing is read from
        // files or the network. The internal subset is still parsed.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder;
    }
}
