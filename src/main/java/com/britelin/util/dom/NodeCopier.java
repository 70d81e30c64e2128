/*
 * Copies a DOM node into another document by building an equivalent node with that document's
 * factory methods. When deep is set, it recurses over the children. Element attributes are copied
 * even when deep is false, because they are not children. Node types it cannot rebuild yield null.
 */
package com.britelin.util.dom;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Generic node copier.
 * Cannot handle notations and entities.
 */
public class NodeCopier {
    private NodeCopier() {}
    public static Node copyNode(Document newDoc, Node node, boolean deep) {
	Node newNode = null;
	switch (node.getNodeType()) {
	case Node.ELEMENT_NODE:
	    Element element;
	    // A non-null local name marks a namespace-aware node, so createElementNS keeps the
	    // namespace and the qualified name with its prefix; level-1 nodes fall back to
	    // createElement.
	    if(node.getLocalName() != null)
		element = newDoc.createElementNS(node.getNamespaceURI(), node.getNodeName());
	    else
		element = newDoc.createElement(node.getNodeName());
	    NamedNodeMap attrs = node.getAttributes();

	    if (attrs != null) {
		for(int i = 0, len = attrs.getLength(); i < len; i++) {
		    Attr attr = (Attr)attrs.item(i);
		    // Each attribute follows the same rule as the element: namespace-aware ones go through
		    // setAttributeNS so their namespace URI is kept.
		    if(attr.getLocalName() != null)
			element.setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
		    else
			element.setAttribute(attr.getName(), attr.getValue());
		}
	    }
	    newNode = element;
	    break;
	case Node.TEXT_NODE:
	    newNode = newDoc.createTextNode(node.getNodeValue());
	    break;
	case Node.CDATA_SECTION_NODE:
	    newNode = newDoc.createCDATASection(node.getNodeValue());
	    break;
	case Node.PROCESSING_INSTRUCTION_NODE:
	    ProcessingInstruction pi = (ProcessingInstruction)node;
	    newNode = newDoc.createProcessingInstruction(pi.getTarget(), pi.getData());
	    break;
	case Node.COMMENT_NODE:
	    newNode = newDoc.createComment(node.getNodeValue());
	    break;
	case Node.DOCUMENT_FRAGMENT_NODE:
	    newNode = newDoc.createDocumentFragment();
	    break;
	case Node.ENTITY_REFERENCE_NODE:
	    newNode = newDoc.createEntityReference(node.getNodeName());
	    // createEntityReference fills in its own children from the target document's entity
	    // declaration, so the source children are skipped.
	    deep = false;
	    break;
	case Node.ATTRIBUTE_NODE:
	    String nsUri = node.getNamespaceURI();
	    Attr attr;
	    if(nsUri != null)
		attr = newDoc.createAttributeNS( nsUri, node.getNodeName() );
	    else
		attr = newDoc.createAttribute( node.getNodeName() );
	    attr.setValue( node.getNodeValue() );
	    newNode = attr;
	    // The value already holds the text children.
	    deep = false;
	    break;
	case Node.ENTITY_NODE:
	case Node.NOTATION_NODE:
	case Node.DOCUMENT_NODE:
	case Node.DOCUMENT_TYPE_NODE:
	default:
	    // Entities, notations, documents and doctypes have no matching factory call here, so
	    // callers must handle null.
	    return null;
	}
	if(deep) {
	    // Each child is copied deeply and appended in order, so for an element with text "a",
	    // comment "b" the copy gets the same two children.
	    for(Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
		newNode.appendChild(copyNode(newDoc, n, true));
	}
	return newNode;
    }
}
