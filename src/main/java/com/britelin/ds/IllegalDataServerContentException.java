/*
 * Checked data server exception for invalid stored content, carrying only a message.
 */
package com.britelin.ds;

public class IllegalDataServerContentException extends DataServerException
{
    public IllegalDataServerContentException(String descr) {
	super(descr);
    }
}
