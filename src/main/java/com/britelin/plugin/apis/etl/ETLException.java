package com.britelin.plugin.apis.etl;

/**
 * Thrown out of cursor and visitor callbacks.
 */
public class ETLException extends Exception {
    public ETLException(String message) {
        super(message);
    }
}
