/*
 * Stand-in: the factory of this product's own XSLT engine, which is not part of this code. It
 * hands on to the JDK's engine.
 */
package com.britelin.jaxp;

import javax.xml.transform.TransformerConfigurationException;

public final class TransformerFactory {

    private TransformerFactory() {
    }

    /**
     * The JDK's factory; where no engine can be had this throws an Exception, never an Error.
     */
    public static javax.xml.transform.TransformerFactory newInstance()
        throws TransformerConfigurationException {
        try {
            return javax.xml.transform.TransformerFactory.newInstance();
        } catch (Error e) {
            throw new TransformerConfigurationException(e.getMessage(), e);
        }
    }
}
