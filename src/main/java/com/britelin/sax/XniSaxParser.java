package com.britelin.sax;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XNIException;
import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;

/**
 * Parser that turns XNI events into SAX events.
 */
public class XniSaxParser extends org.apache.xerces.parsers.SAXParser {

	/**
	 * A single adapter is reused for every element, so it is only meaningful during the
	 * startElement callback.
	 */
	private AttributesAdapter adapter;

	private DocumentHandler fDocumentHandler;

	public XniSaxParser() {
		this.adapter = new AttributesAdapter();
	}

	// *** Methods overrides

	public void setDocumentHandler(DocumentHandler handler) {
		super.setDocumentHandler(handler);
		fDocumentHandler = handler;
	}

	public void startElement(QName elementName, XMLAttributes attributes, Augmentations augs) throws XNIException {
		try {

			// The SAX1 handler sees the attributes before xmlns filtering, so it always gets the
			// namespace declarations.
			if (fDocumentHandler != null) {
				adapter.setAttributes(attributes);
				fDocumentHandler.startElement(elementName.rawname, adapter);
			}

			if (fContentHandler != null) {
				if (fNamespaces) startNamespaceMapping();

				// adjust attribute set according to whether namespaces should be recognized
				for (int i = attributes.getLength() - 1; i >= 0; i--) {
					// The loop runs backwards so that removeAttributeAt does not shift indices
					// still to be visited.
					attributes.getName(i, fQName);
					// With namespaces off, xmlns attributes are plain attributes and are kept.
					if (fNamespaces && ((fQName.prefix != null && fQName.prefix.equals("xmlns")) || (fQName.rawname.equals("xmlns")))) {
						if (!fNamespacePrefixes) {
							attributes.removeAttributeAt(i);
						}
						// With both namespaces and namespace-prefixes on, xmlns attributes keep
						// their raw name but have prefix, uri and localpart blanked.
						if (fNamespaces && fNamespacePrefixes) {
							fQName.prefix = "";
							fQName.uri = "";
							fQName.localpart = "";
							attributes.setName(i, fQName);
						}
					}
				}

				// adjust element according to whether namespaces should be recognized
				String uri = (elementName.uri != null) ? elementName.uri : "";
				String localName = fNamespaces ? elementName.localpart : "";

				adapter.setAttributes(attributes);
				fContentHandler.startElement(uri, localName, elementName.rawname, adapter);

			}
		} catch (SAXException e) {
			// Wraps the exception so handler failures can propagate through the XNI pipeline.
			throw new XNIException(e);
		}
	}

}
