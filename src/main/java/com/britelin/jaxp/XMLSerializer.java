/*
 * Serializes as XML with Serializer's behavior unchanged; the constructor passes the writer,
 * encoding, indent string and comment and CDATA flags straight through.
 */
package com.britelin.jaxp;

import java.io.Writer;

/**
 * Implements an XML serializer.
 */
class XMLSerializer extends Serializer {
    
    XMLSerializer(Writer out, String mimeEncoding, String indentString,
                boolean validateComments, boolean skipInvalidComments, boolean checkCDATA,
                boolean splitInvalidCDATA) { 
        
        super(out, mimeEncoding, indentString, validateComments, skipInvalidComments, checkCDATA, splitInvalidCDATA);
    }
    
}
