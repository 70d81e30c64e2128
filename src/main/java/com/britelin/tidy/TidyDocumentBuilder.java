/*
 * Parses possibly malformed HTML into a DOM with JTidy, behind the JAXP DocumentBuilder interface.
 * One Tidy instance, set up in the constructor, serves every call, so parsing is synchronized on
 * this builder. InputSource input with a character stream or a declared encoding goes through
 * parseReader. parseReader re-encodes the text as UTF-8 bytes and runs Tidy with its input
 * encoding set to UTF8 for that call only. Plain byte input goes straight to Tidy with its current
 * encoding.
 */
package com.britelin.tidy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

import com.britelin.util.io.IoUtils;

/**
 * DocumentBuilder backed by JTidy.
 * 
 */
public class TidyDocumentBuilder extends DocumentBuilder {


	Tidy tidy = new Tidy();
	ErrorHandler errorHandler;

	public TidyDocumentBuilder() throws ParserConfigurationException { 
		// Keeps attribute values as written, and turns off Tidy's console messages and warnings.
		tidy.setLiteralAttribs(true);
		tidy.setQuiet(true);
		tidy.setShowWarnings(false);
	}

	public Document parse(InputSource is) throws IOException {
		if (is.getCharacterStream() != null || is.getEncoding() != null) return parseReader(IoUtils.toReader(is));
		return parse(IoUtils.toInputStream(is));
	}

	public synchronized Document parse(InputStream is) throws IOException {
		// A null output stream means Tidy writes no cleaned-up copy of the input.
		return tidy.parseDOM(is,null);
	}

	public Document parseReader(java.io.Reader reader) throws IOException {
		
		// Copy the reader contents to an in-memory buffer
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		OutputStreamWriter writer = new OutputStreamWriter(buffer,"UTF8"); // re-encode the characters as UTF-8
		int b = reader.read();
		while (b>=0) { writer.write(b); b = reader.read(); }
		// Closing the writer flushes the encoder, so the byte array below holds every character.
		writer.close();
		reader.close();
		ByteArrayInputStream input = new ByteArrayInputStream(buffer.toByteArray());

		// The earlier setting of the shared Tidy is restored for later parse(InputStream) calls.
		synchronized (this) {
			// Locking on this, the same monitor as parse(InputStream), keeps another thread from
			// parsing while the encoding is switched. The lock is reentrant, so the nested parse
			// call does not block.
			String encoding = tidy.getInputEncoding();
			tidy.setInputEncoding("UTF8");	// the buffer holds UTF-8
			try {
				return parse(input);
			} finally {
				tidy.setInputEncoding(encoding);
			}
		}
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
	public Document newDocument() { return tidy.createEmptyDocument(); }

	public void setAttribute(String name, Object value) {} 

	/* (non-Javadoc)
	 * @see javax.xml.parsers.DocumentBuilder#getDOMImplementation()
	 */
	public DOMImplementation getDOMImplementation() { return null; }

}
