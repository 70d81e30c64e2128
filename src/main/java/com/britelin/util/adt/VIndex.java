/*
 * Declares a keyed index contract: lookup, insertion, removal, key extremes, and range visits over
 * keys or values through a Visitor.
 */
package com.britelin.util.adt;

public interface VIndex {
    int size();
    boolean contains(Object key);
    Object minKey();
    Object maxKey();
    Object anyKey();
    boolean acceptKeys(Object from, Object to, Visitor visitor);
    boolean acceptValues(Object from, Object to, Visitor visitor);
    Object  get(Object key);
    void    put(Object key, Object value);
    void    remove(Object key);
    void    removeAll();
}
