/*
 * Parses HTML into W3C DOM Documents behind the JAXP DocumentBuilder interface. Each parse call
 * turns its input into a Reader and hands it to parseReader. parseReader gets an empty Document
 * from the underlying DocumentBuilder, which comes from the plugin registry or is set through
 * setAttribute. HtmlEditorKitParser then fills that Document with elements, text and comments.
 */
package com.britelin.html;

import com.britelin.plugin.PluginRegistry;
import com.britelin.util.io.IoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

/**
 * A DocumentBuilder that uses the JRE's lenient Swing HTML parser.
 * 
 */
public class HtmlDocumentBuilder extends DocumentBuilder {


	DocumentBuilder builder;	// underlying DocumentBuilder used to create new Document objects
	ErrorHandler errorHandler;

	public HtmlDocumentBuilder() throws ParserConfigurationException { 
		// The registry entry is cast to DocumentBuilderFactory, so an entry of any other type
		// fails here with ClassCastException.
		builder = ((DocumentBuilderFactory)PluginRegistry.getInstance("DocumentBuilderFactory")).newDocumentBuilder();
	}

	public Document parse(InputSource is) throws IOException {
		return parseReader(IoUtils.toReader(is));
	}

	public Document parse(InputStream is) throws IOException {
		// An InputStreamReader built without a charset decodes the bytes with the platform default
		// charset.
		return parseReader(new InputStreamReader(is));
	}

	public Document parseReader(java.io.Reader reader) throws IOException {
		org.w3c.dom.Document doc = newDocument();
		// Passing false keeps parse errors out of the tree. parseInto also closes the reader, even
		// when parsing fails.
		HtmlEditorKitParser.parseInto(reader,doc,false);
		return doc;
	}

	/* (non-Javadoc)
	 * @see javax.xml.parsers.DocumentBuilder#isNamespaceAware()
	 */
	public boolean isNamespaceAware() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.xml.parsers.DocumentBuilder#isValidating()
	 */
	public boolean isValidating() {
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.xml.parsers.DocumentBuilder#setEntityResolver(org.xml.sax.EntityResolver)
	 */
	public void setEntityResolver(EntityResolver resolver) {
	}

	/* (non-Javadoc)
	 * @see javax.xml.parsers.DocumentBuilder#setErrorHandler(org.xml.sax.ErrorHandler)
	 */
	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler;
	}

	/* (non-Javadoc)
	 * @see javax.xml.parsers.DocumentBuilder#newDocument()
	 */
	public Document newDocument() { return builder.newDocument(); }

	public void setAttribute(String name, Object value) {
		// Any other name is ignored. The new builder only affects Documents created afterwards by
		// newDocument or parseReader, and what getDOMImplementation returns.
		if ("builder".equals(name)) { builder = (DocumentBuilder)value; }
	} 

	/* (non-Javadoc)
	 * @see javax.xml.parsers.DocumentBuilder#getDOMImplementation()
	 */
	public DOMImplementation getDOMImplementation() { return builder.getDOMImplementation(); }
}
