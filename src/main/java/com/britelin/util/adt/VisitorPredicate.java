/*
 * Filtering Visitor: visit forwards a value to the delegate only when accept allows it, otherwise
 * returning false; accept allows everything unless overridden.
 */
package com.britelin.util.adt;

public class VisitorPredicate implements Visitor {
    Visitor delegate;
    public VisitorPredicate(Visitor delegate) {
        this.delegate = delegate;
    }
    public boolean accept(Object value) { return true; }
    public final boolean visit(Object value) {
        if (accept(value))
            return delegate.visit(value);
        else
            return false;
    }
}
