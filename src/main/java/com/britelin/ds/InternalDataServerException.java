/*
 * Unchecked exception for internal data server failures that keeps the server and an optional
 * cause; its message combines both, and printStackTrace prints the cause's trace after its own.
 */
package com.britelin.ds;

import java.io.PrintStream;
import java.io.PrintWriter;

public class InternalDataServerException extends RuntimeException
{
    DataServer server;
    Exception cause;
    
    public InternalDataServerException(String descr, DataServer server, Exception cause) {
	super(buildMessage(descr, server, cause));	
	this.server = server;
	this.cause=cause;
    }
    
    /**
     * Accepts null for every argument: a null description becomes empty, a null server prints as
     * "null" and a null cause adds nothing, so ("x", null, null) gives "x [null] ".
     */
    static String buildMessage(String descr, DataServer server, Exception e) {
	return (descr==null?"":descr) +" ["+(server==null?"null":server.toString())+"] "+(e==null?"":("("+e+')'));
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
    
    public DataServer getDataServer() { return server; }
    
    public Exception getException() {
	return cause;
    }
}
