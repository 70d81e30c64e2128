/*
 * Read-only set contract: size, membership, extremes, and range visits through a Visitor.
 */
package com.britelin.util.adt;

public interface VSet {
    int     size();
    boolean contains(Object element);
    Object  min();
    Object  max();
    Object  any();
    boolean accept(Object from, Object to, Visitor visitor);
}
