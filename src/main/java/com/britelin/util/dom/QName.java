package com.britelin.util.dom;

import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;

import java.util.HashMap;

import org.apache.xerces.util.XMLChar;

public final class QName {
    public final String prefix;		// may be null
    public final String localName;	// never null
    private boolean valid;

    private QName(String prefix, String localName) {
	this.prefix = prefix;
	this.localName = localName;
    }
    public final boolean isValid() {
	// Only a true result is remembered, so an invalid name is checked again on every call.
	if(valid)
	    return true;
	return valid = (prefix == null || XMLChar.isValidNCName(prefix))
		&& XMLChar.isValidNCName(localName);
    }

    /* Cache: */

    static final HashMap cache = new HashMap();

    /**
     * Keeps one cached QName per full string, and both of its parts are interned.
     */
    public static QName get(String str) {
	QName qname;
	synchronized(cache) {
	    qname = (QName) cache.get(str);
	    if(qname != null)
		return qname;
	}

	String prefix, localName;
	// Splits at the first colon only, so "a:b:c" gives prefix "a" and local name "b:c", which
	// isValid rejects.
	int p = str.indexOf(':');
	if(p < 0) {
	    prefix = null;
	    localName = str.intern();
	} else {
	    prefix = str.substring(0, p).intern();
	    localName = str.substring(p+1).intern();
	}
	qname = new QName(prefix, localName);
	synchronized(cache) {
	    // Past 1024 entries the whole cache is dropped, which bounds its memory.
	    if(cache.size() > 1024)
		cache.clear();
	    cache.put(str, qname);
	    return qname;
	}
    }

    /**
     * Resolves a qualified name to an expanded name, using the given
     * Prefix-Resolver for the prefix.
     * @param str A string.
     * @param pr Prefix-Resolver for the String.
     * @return An Expanded Name for the String, or null if the prefix is not bound.
     */
    public static ExpandedName get(String str, PrefixResolver pr) {
	QName qname = QName.get(str);
	if(qname.prefix != null) {
	    String uri = pr.getNamespaceForPrefix(qname.prefix);
	    if(uri == null)
		return null;
	    return ExpandedName.get(uri, qname.localName);
	}
	return ExpandedName.iget(null, qname.localName);
    }
}
