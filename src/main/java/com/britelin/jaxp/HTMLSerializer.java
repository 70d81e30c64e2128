/*
 * Writes DOM content as HTML on top of Serializer, changing the XML rules where HTML differs.
 * Element names are matched case-insensitively against a fixed set that gets no end tag. CDATA
 * becomes ordinary escaped text, SCRIPT and STYLE content is written raw, and PRE content is
 * written with indenting switched off. The tagStack kept by Serializer is read to find the
 * enclosing element and popped to close tags.
 */
package com.britelin.jaxp;

import java.io.IOException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implements an HTML serializer.
 */
class HTMLSerializer extends Serializer {
    
    /**
     * Keys are upper-case tag names and the values are unused; every lookup upper-cases the name
     * first, so "br" and "Br" both match. The set mixes elements with optional end tags (P, LI,
     * TD) and elements without content (BR, IMG).
     */
    final static Hashtable voidElements;
    static {
        voidElements = new Hashtable();
        StringTokenizer t = new StringTokenizer(
                "BODY;COLGROUP;DD;DT;HEAD;HTML;LI;OPTION;P;TBODY;TD;TFOOT;TH;THEAD;TR;"+
                "AREA;BASE;BASEFONT;BR;COL;FRAME;HR;IMG;INPUT;ISINDEX;LINK;META;PARAM",";");
        while (t.hasMoreTokens()) voidElements.put(t.nextToken(),"");
    }

    HTMLSerializer(Writer out, String mimeEncoding, String indentString, 
                    boolean validateComments, boolean skipInvalidComments, 
                    boolean checkCDATA, boolean splitInvalidCDATA) {

        super(out, mimeEncoding, indentString, validateComments, skipInvalidComments, checkCDATA, splitInvalidCDATA);
    }

    /**
     * Sends a CDATA section as plain text.
     */
    public void writeCDATA(String data) throws IOException {
        
        // There is no CDATA in HTML so spit it out as data ...
        writeText(data);
        
    }

    /**
     * Write the HTML Prolog.
     */
    public void writeProlog() throws IOException {
        
        // With no encoding nothing is written; otherwise the meta tag is emitted inside an HTML
        // comment, e.g. "UTF-8" gives <!-- <meta ... charset=UTF-8"> -->, and afterMarkup is set.
        if (mimeEncoding != null) {
            appendString("<!-- <meta http-equiv=\"Content-Type\" content=\"text/html; charset=");
            appendString(mimeEncoding);
            appendString("\"> -->");
            afterMarkup = true;
        }
    }

    /**
     * The text of SCRIPT and STYLE elements is written as is.
     */
    void writeEscaped(String value, boolean isAttribute) throws IOException {
        // Attributes, and text with no open element, get an empty tag and so always take the
        // escaped path; otherwise the innermost open tag is compared upper-cased, so "script" and
        // "Script" both count.
        String tag = isAttribute || tagStack.isEmpty() ? "" : ((String) tagStack.peek()).toUpperCase();
        if (tag.equals("SCRIPT") || tag.equals("STYLE")) appendString(value);
        else super.writeEscaped(value, isAttribute);
    }

    /**
     * Write a HTML element.
     */
    public void writeElement(String name, NamedNodeMap atts)
                throws IOException {

        // Writes a whole element with no content in one call: a name in the set yields <br ...>,
        // any other name yields <div ...></div> with nothing between the tags.
        openTag(name);
        writeAttributes(atts);
        if (voidElements.containsKey(name.toUpperCase())) append('>');
        else {
            append('>','<','/');
            appendString(name);
            append('>');
        }
        afterMarkup = true;
    }

    /**
     * Write a HTML element Atomically. 
     */
    public void writeElement(String name, String[] atts)
                throws IOException {

        // Same output as the NamedNodeMap form, for attributes given as a string array.
        openTag(name);
        writeAttributes(atts);
        if (voidElements.containsKey(name.toUpperCase())) append('>');
        else {
            append('>','<','/');
            appendString(name);
            append('>');
        }
        afterMarkup = true;
    }

    void serializeElement(Element node) throws IOException {

        NamedNodeMap atts = node.getAttributes();
        Node child = node.getFirstChild();
        String tag = node.getNodeName();
        
        // Indenting is off so no whitespace is added inside PRE, and the previous value is
        // restored after the end tag so the surrounding setting carries on.
        if (tag.toUpperCase().equals("PRE")) {
            // PRE elements need to be written exactly as is ...
            boolean old = indenting;
            indenting = false;
            writeStartTag(tag, atts);
            while (child != null) {
                serializeNode(child);
                child = child.getNextSibling();
            }
            writeEndTag();
            indenting = old;
            
        } else if (child == null) {
            // Childless elements go through writeElement, so their start and end tags come out
            // together with no indent between them.
            writeElement(tag, atts);
            
        } else {
            writeStartTag(tag, atts);
            while (child != null) {
                serializeNode(child);
                child = child.getNextSibling();
            }
            writeEndTag();
        }
    }
    
    /**
     * Closes the named tag and every tag opened after it; a tag not on the stack writes nothing.
     * With a 1-based position from the top, as Stack.search gives, a stack [div, span, b] and
     * "div" pops three entries and writes </b></span></div>. The search is case-sensitive, unlike
     * the void check.
     */
    public void writeEndTag(String tag) throws IOException {
        int index = tagStack.search(tag);
        if (index < 0) return;
        while (index >= 1) {
            index--;
            depth--;
            writeIndent();
            // The pop, depth decrement and indent happen before the void check, so void entries
            // still leave the stack even though no end tag is written for them.
            String s = (String) tagStack.pop();
            
            // Looks better ...
            if (voidElements.containsKey(s.toUpperCase())) continue;
            
            append('<','/');
            appendString(s);
            append('>');
            afterMarkup = true;
        }  
    }

    /**
     * Closes exactly one element, the innermost; names in the set are popped and indented but get
     * no end tag.
     */
    public void writeEndTag() throws IOException {
        depth--;
        writeIndent();
        String s = (String) tagStack.pop();
        
        // Looks better ...
        if (voidElements.containsKey(s.toUpperCase())) return;
        
        append('<','/');
        appendString(s);
        append('>');
        afterMarkup = true;
    }
}
