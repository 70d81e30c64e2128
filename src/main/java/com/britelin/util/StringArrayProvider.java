package com.britelin.util;

/**
 * Supplies an array of strings.
 */
public interface StringArrayProvider {
   public String [] getNames();
}
