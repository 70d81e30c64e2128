/*
 * Rejects an unusable data server URI and, if error logging is enabled, logs its message as soon
 * as it is constructed.
 */
package com.britelin.ds;

public class IllegalURIException extends IllegalArgumentException
{
    public IllegalURIException(String uri) {
	super("Illegal DataServer URI ["+uri+"]");
	if (DataServer.logger.logError()) 
	    DataServer.logger.logError(getClass(), getMessage(), null);
    }
}
