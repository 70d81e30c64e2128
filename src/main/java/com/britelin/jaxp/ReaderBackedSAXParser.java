/*
 * Adapts an XniSaxParser to the JAXP SAXParser API. The constructor copies the factory's
 * validating and namespace settings into the reader, then applies extra features. Later calls hand
 * out either the reader itself or a lazily built SAX1 Parser wrapping it. Properties pass straight
 * through to the reader, while isValidating and isNamespaceAware answer from the recorded flags.
 */
package com.britelin.jaxp;

import com.britelin.plugin.PluginRegistry;
import com.britelin.sax.XniSaxParser;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.parsers.AbstractSAXParser;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderAdapter;

/**
 * This class implements a SAXParser using a XniSaxParser under the
 * hood.
 */
class ReaderBackedSAXParser extends SAXParser {

    private XMLReader reader;
    private Parser parser = null;
    private boolean validating = false;
    private boolean namespaceAware = false;

    /** 
     * Create the parser ...
     */
    ReaderBackedSAXParser(SAXParserFactory factory, Hashtable features) 
        throws SAXException {

        reader = new XniSaxParser();
        validating = factory.isValidating();
        // The validation error handler is installed only when validating.
        if (validating) {
            reader.setErrorHandler(new ValidationErrorHandler());
        }
        reader.setFeature("http://xml.org/sax/features/validation", validating);
        namespaceAware = factory.isNamespaceAware();
        reader.setFeature("http://xml.org/sax/features/namespaces", namespaceAware);
        // Applied last, so a table entry for the validation or namespaces feature overrides the
        // factory's setting on the reader.
        applyFeatures(features);
    }

    private void applyFeatures(Hashtable features) 
        throws SAXNotSupportedException, SAXNotRecognizedException {

        if (features != null) {
            Enumeration e = features.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // Each value must be a Boolean. A SAXNotRecognizedException or
                // SAXNotSupportedException from the reader stops the loop, leaving the features
                // set before it in place.
                boolean value = ((Boolean) features.get(key)).booleanValue();
                reader.setFeature(key, value);
            }
        }
    }

    /**
     * Returns the SAX parser that will parse the XML documents.
     * 
     * @return The SAX parser.
     */ 
    public Parser getParser() throws SAXException {
        if (parser == null) {
            // Built once and cached around the same reader, so features and properties set through
            // getXMLReader also affect it; HandlerBase gives it a default no-op document handler.
            parser = new XMLReaderAdapter(reader);
            parser.setDocumentHandler(new HandlerBase());
        }
        return parser;
    }

    public XMLReader getXMLReader() { 
        return reader;
    }

    /**
     * Returns true if this parser is namespace aware.
     */
    public boolean isNamespaceAware() {
        return namespaceAware;
    }

    /**
     * Returns true if this parser is validating.
     */
    public boolean isValidating() {
        return validating;
    }

    public void setProperty(String name, Object value) 
            throws SAXNotRecognizedException, SAXNotSupportedException {
        reader.setProperty(name, value);
    }

    public Object getProperty(String name) 
            throws SAXNotRecognizedException, SAXNotSupportedException {
        return reader.getProperty(name);
    }

    /**
     * A very simple smoke test that parses a trivial document.
     */
    public static void smokeTest(String[] args) throws Exception {
        // Asks the plugin registry for its components first, then parses "<doc/>" with a fresh
        // XniSaxParser rather than any instance's reader; args is not used.
        com.britelin.plugin.PluginRegistry.getComponents();
        AbstractSAXParser parser = new XniSaxParser();
        InputSource in = new InputSource(new StringReader("<doc/>"));
        parser.parse(in);
    }


}
