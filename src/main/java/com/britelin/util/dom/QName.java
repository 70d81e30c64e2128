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
	QName g;
	synchronized(cache) {
	    g = (QName) cache.get(str);
	    if(g != null)
		return g;
	}

	String pre, code;
	// Splits at the first colon only, so "a:b:c" gives prefix "a" and local name "b:c", which
	// isValid rejects.
	int p = str.indexOf(':');
	if(p < 0) {
	    pre = null;
	    code = str.intern();
	} else {
	    pre = str.substring(0, p).intern();
	    code = str.substring(p+1).intern();
	}
	g = new QName(pre, code);
	synchronized(cache) {
	    // Past 1024 entries the whole cache is dropped, which bounds its memory.
	    if(cache.size() > 1024)
		cache.clear();
	    cache.put(str, g);
	    return g;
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
	QName g = QName.get(str);
	if(g.prefix != null) {
	    String uri = pr.getNamespaceForPrefix(g.prefix);
	    if(uri == null)
		return null;
	    return ExpandedName.get(uri, g.localName);
	}
	return ExpandedName.iget(null, g.localName);
    }
}
