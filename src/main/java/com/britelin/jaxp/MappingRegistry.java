/*
 * Keeps two static tables mapping an encoding key to a primary and a secondary name; register
 * fills them and the getters read them, all synchronized on the class.
 */
package com.britelin.jaxp;

import java.util.HashMap;

/** 
 * Registry of primary and secondary mappings, looked up by key.
 */
public final class MappingRegistry {

    static final HashMap primaryMap = new HashMap();
    static final HashMap secondaryMap = new HashMap();

    private MappingRegistry() {}

    public static synchronized void register(String encoding, 
                                       String primary, String secondary) {
        // A null argument leaves any earlier entry for that table in place, so the two names can
        // be registered separately.
        if (primary != null) primaryMap.put(encoding, primary);
        if (secondary != null) secondaryMap.put(encoding, secondary);
    }
    
    public static synchronized String getPrimary(String encoding) {
        return (String) primaryMap.get(encoding);
    }
    
    public static synchronized String getSecondary(String encoding) {
        return (String) secondaryMap.get(encoding);
    }
    
}
