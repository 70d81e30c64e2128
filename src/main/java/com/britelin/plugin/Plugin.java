package com.britelin.plugin;

import com.britelin.util.StringUtil;
import com.britelin.util.io.TempFileManager;
import com.britelin.util.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A plugin is a jar file (with a plugin.properties file), that contains an
 * arbitrary list of components.
 */
public final class Plugin {
    
    final static Logger logger = Logger.getLogger("com.britelin.plugin");

    /** 
     * For fast iterations through empty lists ...
     */
    final static Iterator EMPTY_ITERATOR = new Iterator();
    
    /** 
     * Iterator over a list of plugins ...
     */
    static Iterator getIterator(final ArrayList list) {
        if (list.size() == 0) return EMPTY_ITERATOR;
        return new Iterator() {
            int i=list.size();
            public Plugin next() {
                if (i > 0) return (Plugin) list.get(--i);
                return null;
            }
        };
    }

    /**
     * Falls back to the absolute path when the canonical path cannot be resolved.
     */
    private static File canonicalize(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException ex) {
            return f.getAbsoluteFile();
        }
    }

    final String name, version, description;
    final String[] dependencies;
    final ArrayList components;
    final URL pluginURL;
    final File pluginFile;
    final File[] tmpJarFiles;
    long pluginFileLastModified;

    SoftReference classLoaderRef;
    
    final String[] split(String list, String sep) {
        StringTokenizer st = new StringTokenizer(list, sep);
        int count = st.countTokens();
        String[] a = new String[count];
        for (int i=0; i<count; i++) a[i] = st.nextToken();
        return a;
    }

    /**
     * Create a plugin from a URL
     */
    Plugin(URL url) throws IOException {
        
        this.pluginURL = url;

        // Construct plugin file ...
        if ("file".equals(url.getProtocol())) {
            // Only file: URLs get a pluginFile; validate uses its timestamp to detect changes.
            pluginFile = new File(url.getFile());
            pluginFileLastModified = pluginFile.lastModified();
        } else {
            pluginFile = null;
        }
        Properties props = new Properties();
        ArrayList a = new ArrayList();

        // One pass over the archive, so plugin.properties and nested archives may appear in any
        // order.
        ZipInputStream zin = new ZipInputStream(pluginURL.openStream());
        try {
            int n = -1;
            ZipEntry entry;
            byte[] buf = new byte[65536];
            while ((entry = zin.getNextEntry()) != null) {
                String name = entry.getName();
                if ("plugin.properties".equals(name)) {
                    props.load(new ByteArrayInputStream(getBytes(entry, zin)));
                    
                } else if (name.indexOf('/') < 0 && (name.endsWith(".jar") || name.endsWith(".zip"))) {
                    // Nested archives are copied to temporary files
                    File f = TempFileManager.createTempFile("plugin", name.endsWith(".jar") ? ".jar" : ".zip");
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        while ((n = zin.read(buf)) >= 0) fos.write(buf, 0, n);
                    } finally {
                        fos.close();
                    }
                    a.add(canonicalize(f));
                }
                
            }
        } finally {
            zin.close();
        }
        
        // Temporary files are deleted upon finalization ...
        tmpJarFiles = new File[a.size()];
        // The temporary archives live until finalize deletes them.
        a.toArray(tmpJarFiles);
        
        // Get plugin properties ...
        name = props.getProperty("name", "").intern();
        // Both sides are interned, so == matches a missing or empty name, which throws.
        if (name == "") throw new IOException("Cannot create unnamed plugin");
        version = props.getProperty("version", "1.0").intern();
        description = props.getProperty("description", "");
        
        // Get dependencies ...
        String dep = props.getProperty("dependencies", "");
        // Dependencies are colon-separated; empty tokens are dropped.
        if (dep.length() > 0) dependencies = split(dep, ":");
        else dependencies = NO_DEPS;
        for (int i=0; i<dependencies.length; i++) dependencies[i] = dependencies[i].intern();
        
        // Get the components ...
        components = new ArrayList(3);
        
        // API classes come from the loader that loaded Plugin, not from the plugin's own archives.
        // Implementation names are passed on unresolved.
        ClassLoader loader = getClass().getClassLoader();
        // Components are numbered from 1, and the first gap in name, api or class ends the scan.
        // With entries 1, 2 and 4, only 1 and 2 load. An API class that cannot be found is logged
        // and skipped without ending the scan.
        for (int i=1; true; i++) {

            String cname = props.getProperty(i + ".name");
            if (cname == null) break;
            
            String apiName = props.getProperty(i + ".api");
            if (apiName == null) break;
            
            String implName = props.getProperty(i + ".class");
            if (implName == null) break;
            
            String featureList = props.getProperty(i + ".features", "");

            Class api;
            try {

                if (loader == null) {

                    // No class loader available, fall back to Class.forName ...
                    api = Class.forName(apiName);

                } else {
                    // Fetch it from our classloader ...
                    api = loader.loadClass(apiName);
                }
            } catch (ClassNotFoundException ex) {
                logger.warning("Plugin", "Could not find Component API: " + apiName, ex);
                continue;
            }
            components.add(new ClassComponent(this, cname, api, implName, featureList));
        }
        // Starts with an empty reference so getLoader builds the loader on first use.
        reset();
    }
    
    protected void finalize() throws Throwable {
        super.finalize();
        for (int i=0; i<tmpJarFiles.length; i++) {
            TempFileManager.delete(tmpJarFiles[i]);
        }
        logger.info(this, "finalized", null);
    }

    static final String[] NO_DEPS = new String[0];

    /**
     * Reads only to the end of the current entry.
     */
    static byte[] getBytes(ZipEntry entry, ZipInputStream zin) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(2048);
        byte[] buf = new byte[1024];
        int n;
        while ((n = zin.read(buf)) >= 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Plugin create(String s) throws IOException {
        Plugin plugin = new Plugin(new java.net.URL(s));
        if (plugin.name != null) {
            plugin.touch();
            return plugin;
        }
        return null;
    }
    
    public String getName() {
        return name;
    }
    
    public String getVersion() {
        return version;
    }

    public Component.Iterator getComponents() {
        return Component.getIterator(components);
    }

    /**
     * True only for the currently cached loader while it is active. After reset, after a reset of
     * a dependency, or after the soft reference is cleared, older loaders fail this check, and a
     * null argument passes.
     */
    synchronized boolean isValid(ClassLoader loader) {
        return loader == classLoaderRef.get() && (loader == null || ((PluginClassLoader) loader).isActive());
    }

    /** 
     * Lazy load the class loader for this plugin.
     */
    synchronized PluginClassLoader getLoader() {
        // The soft reference lets the loader be collected under memory pressure and rebuilt here
        // later. An IOException is rethrown unchecked with only its message.
        // An inactive loader forwards to this method, so it is replaced rather than handed out.
        PluginClassLoader loader = (PluginClassLoader) classLoaderRef.get();
        if (loader == null || !loader.isActive()) {
            try {
                classLoaderRef = new SoftReference(loader = new PluginClassLoader(this));
            } catch (IOException ex) {
                throw new UnsupportedOperationException(ex.getMessage());
            }
        }
        return loader;
    }

    public Class loadClass(String className) throws ClassNotFoundException {
        return getLoader().loadClass(className);
    }
    
    /**
     * The classpath that is local to this plugin.
     */
    public String getLocalClassPath() {
        // The temporary archive paths joined by the platform path separator.
        return StringUtil.join(tmpJarFiles, File.pathSeparatorChar);
    }

    /**
     * Only a plugin file newer than the recorded timestamp triggers a reload: the cached loader is
     * deactivated and dropped and the plugin re-registered.
     */
    synchronized void validate(long now) {
        if (pluginFile != null && pluginFile.lastModified() > pluginFileLastModified) {
            // The dropped loader is deactivated, and with it the loaders that depend on it.
            PluginClassLoader loader = (PluginClassLoader) classLoaderRef.get();
            if (loader != null)
                loader.deactivate();
            reset();
            PluginRegistry.reregister(this);
        }
    }

    /**
     * Records the last access time; create stamps every new plugin.
     */
    final void touch() {
        lastAccess = System.currentTimeMillis();
    }
    
    long lastAccess;
    
    /** 
     * Drops the cached class loader so that it is created again on demand.
     */
    final void reset() {
        classLoaderRef = new SoftReference(null);
    }

    public String toString() {
        return "Plugin(" + getName() + ")";
    }

    public static class Iterator {
        public Plugin next() {
            return null;
        }
    }
}
