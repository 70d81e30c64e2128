/*
 * Unchecked rejection of an unsupported property identifier, with message "Illegal Property
 * [name]".
 */
package com.britelin.ds;

public class IllegalPropertyException extends IllegalArgumentException
{
    public IllegalPropertyException(String property) {
	super("Illegal Property ["+property+"]");
    }
}
