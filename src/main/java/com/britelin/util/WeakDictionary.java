/*
 * Stores values behind weak references in a HashMap, so the garbage collector can reclaim a value
 * while its key stays in the map. get, put and remove unwrap the stored reference and return null
 * for both missing and collected values. Nothing ever drops entries with cleared references, so
 * size, isEmpty and keys still count them.
 */
package com.britelin.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

public class WeakDictionary extends Dictionary {

    final HashMap map = new HashMap();

    //--------------------------------------------------------------------------------------------
    // WeakDictionary
    //--------------------------------------------------------------------------------------------

    public Enumeration elements() {
        // Values are unwrapped lazily, so the enumeration may yield null for values collected
        // before they are reached.
        return new WeakValueEnumeration(map.values().iterator());
    }

    public Enumeration keys() {
        return Collections.enumeration(map.keySet());
    }

    public Object get(Object key) {
        WeakReference ref = (WeakReference) map.get(key);

        if (ref == null) return null;
        return ref.get();
    }

    public Object put(Object key, Object value) {
        // A collected previous value returns null, indistinguishable from the key being new.
        WeakReference ref = (WeakReference) map.put(key, new WeakReference(value));

        if (ref == null) return null;
        return ref.get();
    }

    public Object remove(Object key) {
        WeakReference ref = (WeakReference) map.remove(key);

        if (ref == null) return null;

        return ref.get();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public boolean hasLiveValue(Object key) {
        // False both for absent keys and for keys whose value was collected.
        return get(key) != null;
    }

    //--------------------------------------------------------------------------------------------
    // WeakValueEnumeration
    //--------------------------------------------------------------------------------------------

    static class WeakValueEnumeration implements Enumeration {

        final Iterator iterator;

        WeakValueEnumeration(Iterator keys) {

            this.iterator = keys;
        }

        public boolean hasMoreElements() {
            return iterator.hasNext();
        }

        public Object nextElement() {

            // The iterator yields the map's WeakReference values, despite the parameter name.
            Reference ref = (WeakReference) iterator.next();
            return ref == null ? null : ref.get();
        }
    }
}
