package com.britelin.plugin;

import java.util.ArrayList;

/** 
 * Base class for all types of components.
 */
public abstract class Component {

    /** 
     * For faster iterations through empty lists of components ...
     */
    final static Iterator EMPTY_ITERATOR = new Iterator();
    
    final Plugin plugin;
    final String qualifiedName;
    final String name;
    final Class api;
    final Features features;
    
    /**
     * For instance based categories this function simply converts
     * an ArrayList of the instances into a component iterator.
     */
    static Iterator getIterator(final ArrayList a) {
        // Empty lists share one iterator. Others walk from the last element to the first,
        // returning null when done instead of offering hasNext.
        if (a.size() == 0) return EMPTY_ITERATOR;
        return new Iterator() {
            int index = a.size();
            
            public Component next() {
                if (index > 0) return (Component) a.get(--index);
                return null;
            }
        };
    }

    /** 
     * Create a component in the context of a plugin
     */
    Component(Plugin plugin, String name, Class api, String featureList) {

        this.plugin = plugin;
        // Qualified names read "plugin:name", e.g. plugin "p" with component "c" gives "p:c". Both
        // names are interned.
        this.qualifiedName = (plugin.getName() + ':' + name).intern();
        this.name = name.intern();
        this.api = api;
        // The feature list must be non-null; an empty one shares Features.EMPTY.
        if (featureList.length() > 0) features = new Features(featureList);
        else features = Features.EMPTY;
    }

    /** 
     * Create a component based on the object itself
     */
    Component(String qualifiedName, Class api, String featureList) {

        // Components without a plugin use the qualified name as their local name, and getPlugin
        // returns null.
        this.plugin = null;
        this.qualifiedName = qualifiedName.intern();
        this.name = this.qualifiedName;
        this.api = api;
        if (featureList.length() > 0) features = new Features(featureList);
        else features = Features.EMPTY;
    }

    /**
     * Get the plugin that contains this component, might be null ...
     */
    public final Plugin getPlugin() {
        return plugin;
    }

    /**
     * Get the qualified name of this plugin component.
     */
    public final String getQualifiedName() {
        return qualifiedName;
    }

    /**
     * Get the local name of this plugin component.
     */
    public final String getName() {
        return name;
    }

    /**
     * Get the interface class for this plugin component.
     */
    public Class getAPI() {
        return api;
    }

    /**
     * Get the features of this component (or an EMPTY list if none).
     */
    public final Features getFeatures() {
        return features;
    }
    
    /**
     * Get an instance for the implementation of this component. 
     */
    public abstract Object getInstance(); 

    /**
     * Get the implementation class of this component; null by default.
     */
    public Class getIMPL() {
        return null;
    }

    /** 
     * Resets internal state; does nothing by default.
     */
    void reset() {
    }

    /** 
     * Allows for fast iteration not matter what is being iterated over.
     */
    public static class Iterator {

        /**
         * The base iterator is always empty; null marks the end.
         */
        public Component next() {
            return null;
        }
    }


}
