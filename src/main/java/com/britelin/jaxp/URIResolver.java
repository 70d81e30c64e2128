package com.britelin.jaxp;

import com.britelin.plugin.PluginRegistry;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** 
 * This class implements the TraX JAXP URIResolver.
 */
public class URIResolver implements javax.xml.transform.URIResolver {

    DocumentBuilderFactory htmlFactory = HTMLDocumentBuilderFactory.newInstance();
    /**
     * May be null when the plugin registry has no DocumentBuilderFactory; each use checks for null
     * and falls back to the HTML factory.
     */
    DocumentBuilderFactory xmlFactory = (DocumentBuilderFactory) com.britelin.plugin.PluginRegistry.getInstance(
            "DocumentBuilderFactory");

    static Class defaultResolverClass;
    static {
        // Tries the configured class, then two fixed class names in order; any Throwable moves on
        // to the next candidate, and if all three fail the field stays null.
        try {
            defaultResolverClass = com.britelin.util.Services.forName(com.britelin.config.Config.getProperty(
                    "com.britelin.jaxp.URIResolver", ""));
        } catch (Throwable ignored) {
            try {
                defaultResolverClass = com.britelin.util.Services.forName(
                        "com.britelin.pdom.collection.PDOMCollectionURIResolver");

            } catch (Throwable ignored1) {
                try {
                    defaultResolverClass = com.britelin.util.Services.forName("com.britelin.pdom.PDOMURIResolver");

                } catch (Throwable ignored2) {

                }
            }
        }
    }

    public static URIResolver newInstance() {
        if (defaultResolverClass != null) {
            try {
                // The class must extend this one; a failed instantiation or cast is caught and a
                // plain URIResolver is returned instead.
                return (URIResolver) defaultResolverClass.newInstance();
            } catch (Exception ex) {
            }
        }
        return new URIResolver();
    }

    /**
     * Construct the PXSL URIResolver
     */
    public URIResolver() {
        // Namespace awareness is set only on the factory present at construction; one given later
        // to setXMLFactory is used as configured.
        if (xmlFactory != null) xmlFactory.setNamespaceAware(true);
    }

    /**
     * The prefixes dom:, xml: and html: stay in front of what the rest resolves to.
     */
    public Source resolve(String href, String base) throws TransformerException {
        // rest ends just after the last leading prefix. For example, href "xml:doc.xml" gives rest
        // 4, so only "doc.xml" is resolved against base and "xml:" is put back in front. An href
        // made only of prefixes, such as "dom:", is passed on unchanged.
        int rest = 0;
        while (href.startsWith("dom:", rest) || href.startsWith("xml:", rest) || href.startsWith("html:", rest))
            rest = href.indexOf(':', rest) + 1;
        String uri = rest == href.length() ? href
            : href.substring(0, rest) + com.britelin.util.UrlResolver.resolveUrl(href.substring(rest), base);
        return resolveURI(uri, null);
    }

    public Source resolveURI(String uri, DocumentBuilderFactory factory)
            throws TransformerException {

        DocumentBuilderFactory xmlfactory = getXMLFactory();
        DocumentBuilderFactory htmlfactory = getHTMLFactory();

        if (uri.startsWith("dom:")) {

            // Exactly "dom:" creates an empty document whose system id is "dom:", or returns null
            // with no factory; a longer dom: URI just drops the prefix and keeps the caller's
            // factory.
            if (uri.equals("dom:")) {
                try {
                    // dom: means create a new anonymous DOM Document - namespace
                    // "dom:"
                    if (factory == null) factory = xmlfactory;
                    if (factory == null) factory = htmlfactory;
                    if (factory == null) return null;
                    return new DOMSource(factory.newDocumentBuilder().newDocument(), "dom:");
                } catch (Exception ex) {
                    throw new TransformerException(ex);
                }
            }
            return resolveURI(uri.substring(4), factory);

        } else if (uri.startsWith("xml:")) {

            // Each xml: or html: prefix replaces the factory before recursing on the rest, so in
            // "xml:html:a" the later html: wins.
            return resolveURI(uri.substring(4), xmlfactory);

        } else if (uri.startsWith("html:")) {

            return resolveURI(uri.substring(5), htmlfactory);

        } else if (factory == null) {

            // Guess type from suffix ...
            if (uri.startsWith("file:")) {
                // Only file: URIs are guessed by suffix: .html or .htm selects HTML, anything else
                // XML. Other schemes reach the XML-first fallback below.
                if (uri.endsWith(".html") || uri.endsWith(".htm")) factory = htmlfactory;
                else factory = xmlfactory;
            }
        }

        // Fallback on last option
        if (factory == null) factory = xmlfactory;
        if (factory == null) factory = htmlfactory;
        if (factory == null) return null;

        // A parse failure swaps XML for HTML or the reverse and parses once more, and a factory
        // that is neither is retried as is. A second failure or a missing other factory yields
        // null rather than an exception.
        InputSource src = new InputSource(uri);
        try {

            return new DOMSource(factory.newDocumentBuilder().parse(src), uri);

        } catch (Exception ex) {
            // Try the other version ...
            if (factory == xmlfactory) factory = htmlfactory;
            else if (factory == htmlfactory) factory = xmlfactory;

            if (factory == null) return null;

            try {
                return new DOMSource(factory.newDocumentBuilder().parse(src), uri);
            } catch (Exception ex2) {
                return null;
            }
        }
    }

    /**
     * Set PXSL's HTML DocumentBuilderFactory.
     */
    public void setHTMLFactory(DocumentBuilderFactory factory) {

        // resolveURI reads the factories through the getters on each call, so a change here
        // applies to every later resolution.
        htmlFactory = factory;
    }

    /**
     * Set PXSL's XML DocumentBuilderFactory.
     */
    public void setXMLFactory(DocumentBuilderFactory factory) {

        xmlFactory = factory;
    }

    /**
     * Get PXSL's HTML DocumentBuilderFactory
     */
    public DocumentBuilderFactory getHTMLFactory() {
        return htmlFactory;
    }

    /**
     * Get PXSL's XML DocumentBuilderFactory
     */
    public DocumentBuilderFactory getXMLFactory() {
        return xmlFactory;
    }

    public static DOMSource toDOMSource(Source source) {
        if (source == null) return null;
        if (source instanceof DOMSource) {
            return (DOMSource) source;
        } else {
            try {
                String uri = source.getSystemId();

                // Non-DOM sources are transformed into a Document from the plugin registry,
                // keeping the source's system id; any failure gives null.
                Node doc = (Node) com.britelin.plugin.PluginRegistry.getInstance(Document.class);
                TransformerFactory.newInstance().newTransformer().transform(source, new DOMResult(doc, uri));
                return new DOMSource(doc, uri);

            } catch (Exception ex) {
                return null;
            }
        }
    }

}
