/*
 * Keeps a process-wide registry of components, each mapped both by API class and by qualified
 * name, and of the plugins that supply them. The static initializer registers the built-in XML
 * factory components, each only if a probe call succeeds. It then scans the install directories,
 * this class's own code location and an optional user directory for .plugin files, and sets up a
 * job that validates every registered plugin every 10 seconds. A map value is either one Component
 * or an ArrayList of them, the last one registered being the default. Registration, removal and
 * lookups lock registeredPlugins.
 */
package com.britelin.plugin;

import com.britelin.config.Config;
import com.britelin.util.Cron;
import com.britelin.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

/**
 * 
 * PluginRegistry.
 *
 */
public final class PluginRegistry {
    /** PluginRegistry logger */
    final static Logger logger = Plugin.logger;

    /** List of registered plugins */
    final static ArrayList registeredPlugins = new ArrayList();

    /** List of registered components */
    final static ArrayList registeredComponents = new ArrayList();
    
    /** Component API mappings */
    final static HashMap api2comp = new HashMap();

    /** Component Name mappings */
    final static HashMap qn2comp = new HashMap();
    
    static {
        // Create the basic components for XML parsing.
        
        // DOM
        try {
            // The probe builds a real document, so a parser that cannot be configured makes the
            // catch below skip both DOM registrations.
            DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // Built-in components have no plugin behind them; getInstance returns a fresh factory
            // on each call.
            registerComponent(new Component(
                "DocumentBuilderFactory", DocumentBuilderFactory.class, "lang=XML") {
                    @Override
                    public Object getInstance() { return DocumentBuilderFactory.newInstance(); }
                });
            registerComponent(new Component(
                "DOM.Document", org.w3c.dom.Document.class, "lang=XML") {
                    @Override
                    public Object getInstance() {
                        try {
                            // The checked exception is wrapped so that callers only ever see an
                            // unchecked failure.
                            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                        }
                        catch (ParserConfigurationException e) { throw new UnsupportedOperationException(e.getMessage()); }
                    }
                });
        }
        catch (ParserConfigurationException ex) { /* don't register */ }
        
        // SAX
        try {
            // The catch takes any Exception, so every kind of probe failure leaves SAX
            // unregistered.
            SAXParserFactory.newInstance().newSAXParser();
            registerComponent(new Component(
                "SAXParserFactory", SAXParserFactory.class, "lang=XML") {
                    @Override
                    public Object getInstance() { return SAXParserFactory.newInstance(); }
                });
        }
        catch (Exception e) { /* don't register */ }

        // TrAX
        try {
            TransformerFactory.newInstance().newTransformer();
            registerComponent(new Component(
                "TransformerFactory", TransformerFactory.class, "") {
                    @Override
                    public Object getInstance() { return TransformerFactory.newInstance(); }
                });
        }
        catch (Exception e) { /* don't register */ }
        
        // PXSLT TransformerFactory, if available

        try {
            com.britelin.jaxp.TransformerFactory.newInstance();
            // This uses the same TransformerFactory.class key as the TrAX entry above, so it joins
            // that api2comp list. Because it is registered later, it becomes the default for that
            // API whenever it is available.
            registerComponent(new Component(
               "PXSLT:TransformerFactory", TransformerFactory.class, "") {
                    @Override
                    public Object getInstance() {
                        // On failure this returns null rather than throwing, and getInstance
                        // callers receive that null.
                        try { return com.britelin.jaxp.TransformerFactory.newInstance(); }
                        catch (Exception e) { return null; }
                    }
               });
        }
        catch (Exception e) { /* don't register if apis missing */ }
        
        // PXSLTC TransformerFactory, loaded by name if available

        try {
            // The class is loaded by name, so if it is absent the resulting ClassNotFoundException
            // is caught below. When it and PXSLT are both present, [TrAX, PXSLT, PXSLTC] is the
            // list and PXSLTC is the default for TransformerFactory.class until a plugin registers
            // a later one.
            Class.forName("com.britelin.xsltc.TransformerFactoryImpl").newInstance();
            registerComponent(new Component(
                "PXSLTC:TransformerFactory", TransformerFactory.class, "") {
                    @Override
                    public Object getInstance() {
                        try { return Class.forName("com.britelin.xsltc.TransformerFactoryImpl").newInstance(); }
                        catch (Exception e) { return null; }
                    }
            });
        }
        catch (Exception e) { /* don't register if apis missing */ }
        
        // Register preinstalled plugins
        File[] dirs = Config.getInstallDirs();
        // Plugins scanned later override earlier ones as defaults for a shared API or name, so
        // scan order matters.
        for (int i = 0; i < dirs.length; i++)
           registerPlugins(dirs[i]);
        
        // Register jar or development directory
        URL codeLocation = PluginRegistry.class.getProtectionDomain().getCodeSource().getLocation();
        // Code sources that are not file: URLs skip this block entirely.
        if (codeLocation.toExternalForm().startsWith("file:")) {
          // Going through a URI turns percent escapes such as %20 back into real path characters.
          File thisPath = new File(java.net.URI.create(codeLocation.toExternalForm())); // decoded through its URI
          // A directory code location means loose classes; otherwise it is a jar file.
          if (thisPath.isDirectory()) {
            if (!contains(dirs, thisPath)) // register only if not already installed
              registerPlugins(thisPath);
          }
          else {
            // For a jar at /app/lib/x.jar, parentDir is /app/lib and pluginsDirSibling is
            // /app/3rd-party.
            File pluginsDirSibling = new File(thisPath.getParentFile().getParentFile(), "3rd-party");
            File parentDir = thisPath.getParentFile();
            // Skipping directories already scanned as install dirs keeps the same plugins from
            // registering twice.
            if (!contains(dirs, parentDir))
              registerPlugins(parentDir);
            if (!contains(dirs, pluginsDirSibling))
              registerPlugins(pluginsDirSibling);
          }
        }

        // This directory is not checked against dirs, so it is scanned even if it was scanned
        // above.
        String userPluginDir = System.getProperty("britelin.plugins.dir");
        if (userPluginDir != null) {
            registerPlugins(new File(userPluginDir));
        }
        
        // Start Plugin Registry Observer, validating the plugins every 10s
        new Cron.Job("PluginRegistry Observer", 10000L) {
            @Override
            public void execute() throws Throwable {
                // The array copy gives the loop a fixed set of plugins even if the list changes
                // during validation. Java monitors are reentrant, so registry calls made on this
                // thread do not block.
                synchronized (registeredPlugins) {
                    long now = System.currentTimeMillis();
                    Plugin[] p = new Plugin[registeredPlugins.size()];
                    registeredPlugins.toArray(p);
                    for (int i = 0; i < p.length; i++)
                        p[i].validate(now);
                }
            }
        };
    }
    
    /**
     * For example, adding A stores A. Adding B makes put return A, so [A, B] replaces it. Adding C
     * makes put return that list, and C is appended to give [A, B, C].
     */
    private static void addComponentMapping(HashMap mapping, Object key, Component value) {
        Object prevValue = mapping.put(key, value);
        if (prevValue != null) { // keep all components registered under this key
            ArrayList values;
            if (prevValue instanceof ArrayList)
                values = (ArrayList)prevValue;
            else {
                values = new ArrayList(3); // initial capacity
                values.add(prevValue);
            }
            values.add(value);
            mapping.put(key, values);
        }
    }
    
    /**
     * A key holding a single value is removed outright. A list [A, B] minus B is stored back as
     * plain A, keeping lists at two or more entries.
     */
    private static void removeComponentMapping(HashMap mapping, Object key, Component value) {
        Object prevValue = mapping.remove(key);
        if (prevValue instanceof ArrayList) { // re-add the remaining components
            ArrayList values = (ArrayList)prevValue;
            values.remove(value);
            if (values.size() == 1)
                mapping.put(key, values.get(0));
            else
                mapping.put(key, values);
        }
    }
    
    /**
     * Returns the last-registered component, a single value as stored, or null when the key is
     * absent.
     */
    private static Component lookupDefaultComponent(HashMap mapping, Object key) {
        Object value = mapping.get(key);
        if (value instanceof ArrayList) {
            ArrayList components = (ArrayList)value;
            return (Component)components.get(components.size() - 1);
        }
        else
            return (Component)value;
    }
    
    /**
     * Iterators signal their end by returning null. The single-value iterator returns its
     * component once and then null.
     */
    private static Component.Iterator getComponentsFor(HashMap mapping, Object key) {
        Object values = mapping.get(key);
        if (values instanceof ArrayList)
            return Component.getIterator((ArrayList)values);
        else if (values == null)
            return Component.EMPTY_ITERATOR;
        else
            return new Component.Iterator() {
                Component component = (Component)values;
                
                @Override
                public Component next() {
                    Component c = component;
                    component = null;
                    return c;
                }
            };
    }

    /**
     * Unknown APIs or names give null here rather than an exception.
     */
    private static Object instantiate(final Component component) {
        return component == null ? null : component.getInstance();
    }

    /**
     * Only scans files ending with .plugin. 
     */
    public static Plugin.Iterator registerPlugins(File dir) {
        logger.debug("PluginRegistry", "Scanning Directory: " + dir, null);
        ArrayList plugins = new ArrayList();
        // listFiles returns null for a missing or unreadable directory, which yields an empty
        // iterator.
        File[] files = dir.listFiles();
        if (files != null) {
            for (int j = 0; j < files.length; j++) {
                File f = files[j];
                String fname = f.getName();
                if (fname.endsWith(".plugin")) {
                    // Plugins that fail to load come back as null and are left out of the result.
                    Plugin p = registerPlugin(f);
                    if (p != null)
                        plugins.add(p);
                }
            }
        }
        return Plugin.getIterator(plugins);
    }
  
    public static Plugin registerPlugin(File f) {
        try {
            return registerPlugin(f.toURL().toString());
        }
        catch (MalformedURLException e) {
            logger.error("PluginRegistry", "Failed to load plugin: " + f, e);
            return null;
        }
    }
  
    public static Plugin registerPlugin(String pluginURL) {
        logger.debug("PluginRegistry", "Loading " + pluginURL, null);
        Plugin plugin = null;
        try {
            // An IOException is printed and leads to a null return, as does a null result from
            // create.
            plugin = Plugin.create(pluginURL);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        if (plugin == null)
            return null;
        
        synchronized (registeredPlugins) {
          registeredPlugins.add(plugin);
          
          StringWriter sw = new StringWriter();
          sw.write("Components:\n");
          Component.Iterator componentIterator = plugin.getComponents();
          // Every plugin component is cast to ClassComponent, so any other kind would throw
          // ClassCastException here.
          for (ClassComponent c = (ClassComponent)componentIterator.next(); c != null; c = (ClassComponent)componentIterator.next()) {
            registerComponent(c);
            sw.write("  " + c.getName() + " == " + c.api + " -> " + c.className + "\n");
          }
            
          logger.info("PluginRegistry", "Registered " + plugin.getName() + "( " + pluginURL + " )", sw);
          return plugin;
        }
    }

    /*package*/ static void reregister(Plugin old) {
        // The old Plugin object is dropped and reset clears each component's cached class. A new
        // Plugin is then created from the same file.
        synchronized (registeredPlugins) {
            registeredPlugins.remove(old);
            Component.Iterator componentIterator = old.getComponents();
            for (ClassComponent c = (ClassComponent)componentIterator.next(); c != null; c = (ClassComponent)componentIterator.next())
                unregisterComponent(c);
            // If loading fails, registerPlugin returns null and the plugin stays out of the
            // registry.
            registerPlugin(old.pluginFile);
        }
    }
    
    /**
     * If more than one components use the same qualified name
     * then the latest one that is registered will be returned by getDefaultComponent()
     */
    public static void registerComponent(Component comp) {
        synchronized (registeredPlugins) {
            addComponentMapping(api2comp, comp.api, comp);
            addComponentMapping(qn2comp, comp.getQualifiedName(), comp);
            registeredComponents.add(comp);
        }
    }
    
    private static void unregisterComponent(Component comp) {
        synchronized (registeredPlugins) {
            removeComponentMapping(api2comp, comp.api, comp);
            removeComponentMapping(qn2comp, comp.getQualifiedName(), comp);
            registeredComponents.remove(comp);
            comp.reset();
        }
    }
    
    /**
     * Re-registers the component so that it becomes the default for its API and name.
     */
    public static void setDefaultComponent(Component comp) {
        // Unregistering and registering again moves comp to the end of both mapping lists, where
        // lookupDefaultComponent picks it. It also resets comp, clearing any cached class.
        synchronized (registeredPlugins) {
            unregisterComponent(comp);
            registerComponent(comp);
        }
    }
    
    public static Plugin.Iterator getPlugins() {
        synchronized (registeredPlugins) {
            return Plugin.getIterator(registeredPlugins);
        }
    }
    
    public static Plugin getPlugin(String name) {
        // Names are compared with ==, so a match needs getName to return this same interned
        // instance.
        name = name.intern();
        synchronized (registeredPlugins) {
            // Returns the first registered plugin with this name.
            for (int i = 0; i < registeredPlugins.size(); i++) {
                Plugin plugin = (Plugin)registeredPlugins.get(i);
                if (plugin.getName() == name) {
                    return plugin;
                }
            }
            return null;
        }
    }

    public static Component.Iterator getComponents() {
        synchronized (registeredPlugins) {
            return Component.getIterator(registeredComponents);
        }
    }
    
    public static Component.Iterator getComponents(Class api) {
        synchronized (registeredPlugins) {
            return getComponentsFor(api2comp, api);
        }
    }
    
    public static Component getDefaultComponent(Class api) {
        synchronized (registeredPlugins) {
            return lookupDefaultComponent(api2comp, api);
        }
    }
    
    public static Component.Iterator getComponents(String qualifiedName) {
        synchronized (registeredPlugins) {
            return getComponentsFor(qn2comp, qualifiedName);
        }
    }
    
    public static Component getDefaultComponent(String qualifiedName) {
        synchronized (registeredPlugins) {
            return lookupDefaultComponent(qn2comp, qualifiedName);
        }
    }
    
    /**
     * With null features, every component for the API is returned unfiltered.
     */
    public static Component.Iterator getComponents(Class api, final Features features) {
        final Component.Iterator it = getComponents(api);
        if (features == null)
            return it;
        else
            return new Component.Iterator() {
                @Override
                public Component next() {
                    for (Component c = it.next(); c != null; c = it.next())
                        if (c.getFeatures().containsAll(features))
                            return c;
                    return null;
                }
            };
    }
    
    /**
     * With features, this returns the first match in registration order, while the no-features
     * path returns the last. For [A, B] both matching, it returns A, whereas
     * getDefaultComponent(api) returns B.
     */
    public static Component getDefaultComponent(Class api, Features features) {
        if (features == null)
            return getDefaultComponent(api);
        Component.Iterator it = getComponents(api);
        for (Component c = it.next(); c != null; c = it.next())
            if (c.getFeatures().containsAll(features))
                return c;
        return null;
    }    
    
    public static Object getInstance(Class api) {
        return instantiate(getDefaultComponent(api));
    }

    public static Object getInstance(String qualifiedName) {
        return instantiate(getDefaultComponent(qualifiedName));
    }

    public static Object getInstance(Class api, Features features) {
        return instantiate(getDefaultComponent(api, features));
    }

    /**
     * File.equals compares path names, so two different spellings of one directory count as
     * different.
     */
    static boolean contains(File[] dirs, File dir) {
        for (int i = 0; i < dirs.length; i++)
            if (dirs[i].equals(dir))
                return true;
        return false;
    }
}
