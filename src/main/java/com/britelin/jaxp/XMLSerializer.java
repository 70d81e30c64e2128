package com.britelin.jaxp;

import java.io.Writer;

/**
 * Implements an XML serializer.
 */
class XMLSerializer extends Serializer {
    
    /**
     * Adds nothing; all XML output comes from Serializer.
     */
    XMLSerializer(Writer out, String encoding, String doctype,
                boolean indenting, boolean usecdata, boolean checkcomments,
                boolean filtercomments) { 
        
        super(out, encoding, doctype, indenting, usecdata, checkcomments, filtercomments);
    }
    
}
