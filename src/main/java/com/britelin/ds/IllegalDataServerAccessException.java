/*
 * Unchecked exception for a call that the current state forbids; it records the owning server,
 * taken from the segment array when one is given.
 */
package com.britelin.ds;

public class IllegalDataServerAccessException extends RuntimeException
{
    /**
     * Indexed by DataServer.state, so its order must match the state constants 0 to 3.
     */
    static final String []stateNames = {
	"open(readonly)","open(readwrite)","prepared-to-commit","closed"
    };

    DataServer dataServer;
	
    /**
     * Always reports the 'deleted' state, whatever the server's state.
     */
    public IllegalDataServerAccessException(String fun, SegmentArray sa) {
	super("Cannot execute '"+fun+"' in 'deleted' state for "+sa);
	this.dataServer=sa.getDataServer();
    }	

    public IllegalDataServerAccessException(String fun, DataServer dataServer) {
	super("Cannot execute '"+fun+"' in '"+stateNames[dataServer.state]+"' state for "+dataServer);
	this.dataServer=dataServer;
    }
	
    public IllegalDataServerAccessException(DataServer dataServer) {
	super("Illegal operation in '"+stateNames[dataServer.state]+"' state for "+dataServer);
	this.dataServer=dataServer;
    }

    public DataServer getDataServer() { 
	return dataServer;
    }
}
