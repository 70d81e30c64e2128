/*
 * Unchecked rejection of an unsupported feature identifier, with message "Illegal Feature [name]".
 */
package com.britelin.ds;

public class IllegalFeatureException extends IllegalArgumentException
{
    public IllegalFeatureException(String feature) {
	super("Illegal Feature ["+feature+"]");
    }
}
