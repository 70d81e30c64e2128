/*
 * Callback that VSet and VIndex range visits invoke with the values they visit.
 */
package com.britelin.util.adt;

public interface Visitor {
    boolean visit(Object value);
}
