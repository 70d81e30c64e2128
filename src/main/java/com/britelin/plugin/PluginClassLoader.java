package com.britelin.plugin;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

/**
 * 
 * PluginClassLoader.
 *
 */
class PluginClassLoader extends URLClassLoader {
    final Plugin plugin;
    
    /** Dependencies list, getPlugin(name) can fail if plugin was unregistered */
    final String[] dependencyNames;
    
    /** Dependencies are initially null and are resolved on first class not found */
    final PluginClassLoader[] dependencies;
    
    /** Cleared when this loader has been replaced; loading is then delegated to the plugin's current loader */
    boolean active = true;
    
    /**
     * Classes found in dependency loaders, cached by name.
     */
    HashMap foundClasses;
    
    /**
     * Starts with no URLs and adds the plugin's tmp jars. Each dependency slot stays null until
     * first resolved.
     */
    PluginClassLoader(final Plugin plugin) throws IOException {
        // Parent class loader is the one that loaded the Plugin class.
        super(new URL[0], plugin.getClass().getClassLoader());
        this.plugin = plugin;
        
        dependencyNames = plugin.dependencies;
        dependencies = new PluginClassLoader[dependencyNames.length];
        
        for (int i = 0; i < plugin.tmpJarFiles.length; i++)
            addURL(plugin.tmpJarFiles[i].toURL());
    }

    /* debugging only */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Plugin.logger.debug(this, "finalized", null);
    }
    
    /**
     * This is a one-way switch.
     */
    final void deactivate() {
        this.active = false;
    }
    
    /**
     * Active if this loader and all resolved dependency loaders are active.
     */
    final boolean isActive() {
        // Recursive check: any inactive resolved dependency makes this loader inactive too.
        if (!active)
            return false;
        for (int i = 0; i < dependencies.length; i++)
            if (dependencies[i] != null && !dependencies[i].isActive())
                return false;
        return true;
    }

    @Override
    public Class loadClass(String classname) throws ClassNotFoundException {
        // An inactive loader sends every request to the plugin's current loader.
        if (!isActive())
            return plugin.getLoader().loadClass(classname);
        else
            return super.loadClass(classname);
    }

    @Override
    public Class findClass(String name) throws ClassNotFoundException {
        // Only classes found through dependency loaders are cached here.
        Class found = foundClasses == null ? null : (Class)foundClasses.get(name); 
        if (found != null)
            return found;
        try {
            return super.findClass(name);
        }
        catch (ClassNotFoundException e) {
            // Own jars are searched first, then dependencies in declared order. The first hit
            // wins.
            for (int i = 0; i < dependencies.length; i++) {
                PluginClassLoader depLoader = dependencies[i];
                if (depLoader == null) {
                    // Resolved lazily. If the plugin is not registered, the slot stays null and is
                    // retried on the next miss.
                    Plugin depPlugin = PluginRegistry.getPlugin(dependencyNames[i]);
                    if (depPlugin != null)
                        depLoader = dependencies[i] = depPlugin.getLoader();
                }
                if (depLoader != null) {
                    try {
                        found = depLoader.loadClass(name);
                        if (foundClasses == null)
                            foundClasses = new HashMap();
                        foundClasses.put(found.getName(), found);
                        if (Plugin.logger.logDebug())
                            Plugin.logger.logDebug("" + this +".findClass(name)", name, "Found in: " + depLoader.plugin.getName());
                        return found;
                    }
                    catch (ClassNotFoundException e2) {
                        continue;
                    }
                }
            }
            // Rethrows the original exception when no dependency has the class.
            throw e;
        }
    }
    
    @Override
    public String toString() {
        return "PluginClassLoader(" + plugin.getName() + ")";
    }
    
}
