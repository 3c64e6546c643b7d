package com.fenrebex.tools;

import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderJDOMFactory;

/**
 * Helpers for parsing XML safely with JDOM.
 *
 */
public final class SAXUtil
{
    private SAXUtil() {}

    /**
     * Returns a builder on {@code factory} that resolves no external entities. A document type declared
     * inside the document is still read, so a validating factory still validates against it.
     *
     * @param factory The factory of the underlying SAX parser, for example a DTD-validating one.
     * @return The builder.
     */
    public static SAXBuilder safeSAXBuilder(XMLReaderJDOMFactory factory)
    {
        SAXBuilder builder = new SAXBuilder(factory);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }
}
