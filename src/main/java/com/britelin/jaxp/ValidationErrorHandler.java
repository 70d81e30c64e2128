package com.britelin.jaxp;

import com.britelin.util.logging.Logger;

import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Installed when validation is on and the caller set no error handler: a validation error is
 * reported and parsing goes on.
 */
class ValidationErrorHandler extends DefaultHandler {

    public void error(SAXParseException e) {
        Logger.getLogger(ValidationErrorHandler.class).error(null,
            e.getSystemId() + ":" + e.getLineNumber() + ": " + e.getMessage(), null);
    }
}
