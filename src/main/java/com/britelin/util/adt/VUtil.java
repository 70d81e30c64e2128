/*
 * Static helpers built on VSet range visits: a membership test, bulk insertion into or removal
 * from a MutableVSet, and a VSet view over an index's keys.
 */
package com.britelin.util.adt;

public class VUtil {
    public static boolean contains(final VSet set, final Object element) {
        // Restricts the visit to the range from element to element and returns whatever accept
        // reports. A null element throws NullPointerException once the visitor runs.
        return set.accept(element, element, new Visitor() {
            public boolean visit(Object other) {
                return element.equals(other);
            }
        });
    }
    public static void insertAll(final MutableVSet target, VSet set) {
        // Both bounds are passed as null, and the visitor always returns false.
        set.accept(null, null, new Visitor() {
            public boolean visit(Object v) {
                target.insert(v);
                return false;
            }
        });
    }
    public static void removeAll(final MutableVSet target, VSet set) {
        set.accept(null, null, new Visitor() {
            public boolean visit(Object v) {
                target.remove(v);
                return false;
            }
        });
    }
    public static VSet keys(final VIndex index) {
        // A view rather than a copy: every call goes to index, so later changes to index are seen
        // through it.
        return new VSet() {
            public final int  size() { return index.size(); }
            public final boolean contains(Object v) { return index.contains(v); }
            public final Object min() { return index.minKey(); }
            public final Object max() { return index.maxKey(); }
            public final Object any() { return index.anyKey(); }
            public final boolean accept(Object low, Object high, Visitor visitor) { return index.acceptKeys(low, high, visitor); }
        };
    }
}
