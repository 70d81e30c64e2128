package com.britelin.plugin;

import java.lang.ref.SoftReference;

/**
 * 
 * Class Component.
 *
 */
public class ClassComponent extends Component {
    /** Implementation class name */
    final String className;
    
    /** Stores SoftReference to implementation class
     * for performance reasons.
     */
    SoftReference classRef;
    
    /**
     * @param plugin
     * @param name
     * @param api
     * @param className Implementation class name
     * @param features
     */
    ClassComponent(final Plugin plugin, final String name, final Class api, final String className, final String features) {
        super(plugin, name, api, features);
        this.className = className;
        // Starts empty, so the first use loads the class.
        reset();
    }
    
    private Class resolveImplClass() {
        // The SoftReference lets the class be collected under memory pressure. It is reloaded from
        // the plugin on the next call, as is a class whose loader the plugin no longer holds valid.
        Class impl = (Class)classRef.get();
        if (impl == null || !plugin.isValid(impl.getClassLoader())) {
            try {
                impl = plugin.loadClass(className);
            }
            catch (ClassNotFoundException e) {
                throw new UnsupportedOperationException("Class not found: " + className + " " + e.getMessage());
            }
            // The API check runs only when the class is freshly loaded, before it is kept.
            if (!api.isAssignableFrom(impl))
                throw new ClassCastException("Component API/IMPL class type mismatch: " + api + "/" + className);
            classRef = new SoftReference(impl);
        }
        return impl;
    }
    
    public Class getIMPL() {
        return resolveImplClass();
    }
    
    public Object getInstance() {
        // Locks the plugin so that touch and class loading happen together.
        synchronized (plugin) {
            try {
                plugin.touch();
                return resolveImplClass().newInstance();
            }
            catch (InstantiationException e) { throw new UnsupportedOperationException("Failed to instantiate class " + className + ": " + e.getMessage()); }
            catch (IllegalAccessException e) { throw new UnsupportedOperationException("Failed to instantiate class " + className + ": " + e.getMessage()); }
        }
    }
    
    /**
     * Resets the component to not-loaded state.
     */
    void reset() {
        // An empty reference forces resolveImplClass to load through the plugin again.
        classRef = new SoftReference(null);
    }
    
}
