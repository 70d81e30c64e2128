/*
 * Unchecked rejection of a store object, with message "Illegal Store [store]".
 */
package com.britelin.ds;

public class IllegalStoreException extends IllegalArgumentException
{
    public IllegalStoreException(String store) {
	super("Illegal Store ["+store+"]");
    }
}
