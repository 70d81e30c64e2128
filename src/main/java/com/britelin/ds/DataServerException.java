/*
 * Checked exception for data server failures that may wrap another exception; every
 * printStackTrace variant prints the wrapped exception's trace after its own, under a "Nested
 * exception stacktrace" heading.
 */
package com.britelin.ds;

import java.io.PrintStream;
import java.io.PrintWriter;

public class DataServerException extends Exception
{
    Exception cause;
    
    public DataServerException(String descr) {
	super(descr);
    }

    /**
     * Appends the cause to the message in parentheses, e.g. openFailed produces "Open Failed [uri]
     * (cause text)".
     */
    public DataServerException(String descr, Exception e) {
	super(descr+" ("+e+")");
	this.cause=e;
    }
    
    public void printStackTrace() {
	printStackTrace(System.err);
    }
    
    public void printStackTrace(PrintStream s) {
	super.printStackTrace(s);
	if (cause!=null) {
	    	s.println("\nNested exception stacktrace:\n");
		cause.printStackTrace(s);
	}
    }
    
    public void printStackTrace(PrintWriter s) {
	super.printStackTrace(s);
	if (cause!=null) {
	    	s.println("\nNested exception stacktrace:\n");
		cause.printStackTrace(s);
	}
    }

    public Exception getException() {
	return cause;
    }
}
