package com.britelin.plugin;

import java.awt.Graphics;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/** 
 * This class defines several plugin APIs. Each API specifies a set of 
 * methods that the plugin implementation is expected to implement.
 */
public final class APIS {

    /**
     * Plugin components name their API class in plugin.properties; these nested interfaces serve
     * as such API types.
     */
    public static interface ObjectSerialization {

        public void	 write(Object key, Object object);
        public Object read(Object key);
        
    }

    public static interface ImageRenderer {

        public void render(Graphics g);
        
    }

    /**
     * Same method shape as DocumentFactory below, but a distinct type, so an implementation of one
     * is not an implementation of the other.
     */
    public static interface DOM2Factory {

        public Document newDocument();

    }

    /**
     * Not yet implemented ...
     */
    public static interface XPathExtensionFunctionProvider {

    }

    /**
     * Transform SAX events into FO properties.
     */
    public static interface XSLFOProcessor {

        public ContentHandler getContentHandler(OutputStream out, String mimetype);
    }

    /** 
     * This interface specifies an API for plugins that generate PDF.
     */
    public static interface PDFGenerator {

        /**
         * Return a content handler whose events are written as PDF
         * into the output stream.
         */
        public ContentHandler getContentHandler(OutputStream out) 
                throws SAXException;
    }

    /**
     * This API is not defined here.
     */
    public static interface PXSLTExtensionElement {

    }
    
    /**
     * This API is not defined here.
     */
    public static interface PXSLTCExtensionElement {

    }
    
    /**
     * Separate from DOM2Factory despite the identical method.
     */
    public static interface DocumentFactory {
        public Document newDocument();
    }
}
