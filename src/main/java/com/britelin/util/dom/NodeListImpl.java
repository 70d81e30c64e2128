/*
 * Collects nodes in a raw Vector in insertion order and exposes them through the NodeList
 * interface. The shared empty instance serves callers that have no nodes to return. item returns
 * null instead of throwing for any bad index.
 */
package com.britelin.util.dom;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Vector-backed NodeList.
 */
public class NodeListImpl extends Vector implements NodeList {
    /** Minimal implementation of an empty NodeList. */
    public static final NodeList empty = new NodeList() {
	public final int getLength() {
	    return 0;
	}
	public final Node item(int index) {
	    return null;
	}
    };
    public NodeListImpl() {
	super();
    }
    public NodeListImpl(int capacity) {
	super(capacity);
    }
    public final void add(Node e) {
	addElement(e);
    }
    public final int getLength() {
	return size();
    }
    public final Node item(int index) {
	try {
	    return (Node) elementAt(index);
	} catch(Exception e) {return null;}
    }
}
