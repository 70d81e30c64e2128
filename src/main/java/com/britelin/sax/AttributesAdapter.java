/*
 * Presents one Xerces XMLAttributes set through the SAX1 AttributeList, SAX2 Attributes and
 * Attributes2 interfaces without copying it. Every getter reads straight from the set last passed
 * to setAttributes. XniSaxParser sets it just before each handler call, so the view only describes
 * the current element during that call. Before the first setAttributes, the getters throw
 * NullPointerException.
 */
package com.britelin.sax;

import org.apache.xerces.impl.Constants;
import org.apache.xerces.xni.XMLAttributes;
import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.ext.Attributes2;

final class AttributesAdapter implements Attributes2, AttributeList, Attributes {

	protected XMLAttributes attributes;

	/**
	 * This replaces the view, so a handler that keeps a reference to the adapter sees the
	 * attributes of later elements.
	 */
	public void setAttributes( XMLAttributes attributes) {
		this.attributes=attributes;
	}
			

	// ** Attributes2 interface
	
	/**
	 * An attribute counts as declared when the DTD validator marked it so.
	 */
	public boolean isDeclared(int index) { return Boolean.TRUE.equals(attributes.getAugmentations(index).getItem(Constants.ATTRIBUTE_DECLARED)); }
	public boolean isDeclared(String qName) { return isDeclared(getIndex(qName)); }
	public boolean isDeclared(String uri, String localName) { return isDeclared(getIndex(uri, localName)); }
	public boolean isSpecified(int index) { return attributes.isSpecified(index); }
	public boolean isSpecified(String uri, String localName) { return attributes.isSpecified(getIndex(uri, localName)); }
	public boolean isSpecified(String qName) { return attributes.isSpecified(getIndex(qName)); }

	
	// ** AttributeList interface
	
	public String getName(int index) { return attributes.getQName(index); }
	public String getType(int index) { return attributes.getType(index); }
	public String getType(String qName) { return attributes.getType(qName); }
	public String getValue(int index) { return attributes.getValue(index); }
	public String getValue(String qName) { return attributes.getValue(qName); }
	
	
	// ** Attributes interface
	
	public int getLength() { return attributes.getLength(); }
	public String getQName(int index) { return attributes.getQName(index); }
	
	/**
	 * A null URI from Xerces is returned as the empty string, which is the SAX form for no
	 * namespace.
	 */
	public String getURI(int index) { String uri = attributes.getURI(index); return (uri!=null)?uri:""; }
	public String getLocalName(int index) { return attributes.getLocalName(index); }
	/**
	 * This is the reverse mapping: an empty URI is looked up as null in Xerces. A null uri throws
	 * NullPointerException here and in the two methods below.
	 */
	public String getType(String uri, String localName) { return (uri.equals(""))?attributes.getType(null,localName):attributes.getType(uri,localName); }
	public String getValue(String uri, String localName) { return (uri.equals(""))?attributes.getValue(null,localName):attributes.getValue(uri,localName); }
	public int getIndex(String qName) { return attributes.getIndex(qName); }
	public int getIndex(String uri, String localName) { return (uri.equals(""))?attributes.getIndex(null,localName):attributes.getIndex(uri,localName); }

}
