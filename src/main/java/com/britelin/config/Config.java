package com.britelin.config;

import com.britelin.util.StringUtil;
import com.britelin.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Holds the symbol map and the merged configuration. Both are filled once, in the static
 * initializer below, when the class is first used.
 */
public final class Config {

    /*-------------------- variables --------------------*/

    /** logger */
    static final Logger logger   = Logger.getLogger("com.britelin");

    /**
     * Symbol map read by getString. A key without an entry maps to itself.
     */
    static final Properties cmapProperties     = new Properties();
    /**
     * Later loads overwrite earlier keys. The order is bundled britelin.prop, then the file named
     * by com.britelin.config, then system properties, so system properties win.
     */
    static final Properties configProperties   = new Properties();

    /**
     * The resources below are looked up relative to this class, so they sit next to it in its
     * package.
     */
    static final Class ownClass = new Config().getClass();

    static {
        try {
            // An IOException while reading is logged as fatal but does not abort initialization.
            // getString then returns every key unchanged.
            cmapProperties.load(ownClass.getResourceAsStream("cmap.prop"));
        }
        catch (IOException e) {
            if (logger.logFatal()) {
                logger.logFatal("Config", "initialization failed", e.getMessage());
            }
        }

        try {
            configProperties.load(ownClass.getResourceAsStream("britelin.prop"));
        }
        catch (IOException e) {
            if (logger.logError()) {
                logger.logError("Config", "initialization failed", e.getMessage());
            }
        }

        // Load properties from the file indicated by the system property com.britelin.config
        String customConfig = System.getProperty("com.britelin.config");
        // Loaded after britelin.prop so its keys override the bundled ones. A read failure is only
        // logged.
        if (customConfig != null) {
            try {
                FileInputStream in = new FileInputStream(customConfig);
                try { configProperties.load(in); } finally { in.close(); }
	        }
	        catch (IOException e) {
	            if (logger.logError()) {
		            logger.logError("Config", "properties initialization failed", e.getMessage());
	            }
	        }
        }

        // Copy all system properties into the config properties
        Properties systemProperties = System.getProperties();
        // Runs last, so any system property overrides a key of the same name from either file.
        mergeProperties(systemProperties);
    }

    /** private to prevent instances */
    private Config() {
    }

    /*-------------------- initialization --------------------*/

    private static final String jarUrlPrefix = "jar:file:";
    /**
     * Both prefixes are tested against the URL's external form. A URL with any other scheme falls
     * through to the next attempt.
     */
    private static final String fileUrlPrefix = "file:/";

    /**
     * @return where are the Britelin Jars located
     */
    public static File getCodeLocation() {
        // First try to get code library location from the cmap.prop
        // which lives in the same place
        URL rootUrl = ownClass.getResource("cmap.prop");
        
        if (rootUrl != null) {
            
            String externalForm = rootUrl.toExternalForm();
            
            if (externalForm.startsWith(fileUrlPrefix)) {
                // cmap.prop sits in com/britelin/config below the directory that holds the classes.
                // The URL becomes a File through its URI, which decodes it.
                File classes = canonicalize(new File(URI.create(externalForm)));
                for (int i = 0; i < 4; i++) classes = classes.getParentFile();
                return classes;
            }
            
            if (externalForm.startsWith(jarUrlPrefix)) {
                // Takes the text between the prefix and "!/". For example,
                // "jar:file:/opt/My%20lib/x.jar!/com/britelin/config/cmap.prop" gives
                // "/opt/My%20lib/x.jar", which its file URI decodes to "/opt/My lib/x.jar".
                String fileName = externalForm.substring(jarUrlPrefix.length(), externalForm.indexOf("!/"));
                return canonicalize(new File(URI.create("file:" + fileName)));
            }
        }
        

        // Get the URL from protection domain
        rootUrl = ownClass.getProtectionDomain().getCodeSource().getLocation();

        if (rootUrl != null) {
            String externalForm = rootUrl.toExternalForm();

            if (externalForm.startsWith(fileUrlPrefix)) {
                return canonicalize(new File(URI.create(externalForm)));
            }

            if (externalForm.startsWith(jarUrlPrefix)) {
                String fileName = externalForm.substring(jarUrlPrefix.length(), externalForm.indexOf("!/"));
                return canonicalize(new File(URI.create("file:" + fileName)));
            }

            // Reached only for a code source URL that is neither file nor jar; null is returned
            // after logging.
            logger.error("Config", "Unknown codebase URL = "+rootUrl, null);
	        }

        // Got nothing
        return null;
    }

    /** Returns the install dirs of Britelin: the code location itself if it is
     * a directory, otherwise the directory holding the code jar, together with
     * a '3rd-party' dir next to it if one exists.
     */
    public static File[] getInstallDirs() {

        // A null location yields an empty array, so callers can loop over the result without a
        // null check.
        File instDir = getCodeLocation();

        if (instDir == null) {
            return new File[0];
        }
        else if (instDir.isDirectory()) {
            return new File[] {instDir};
        }
        else {
            // The code location is a jar file here, and its directory is always the first entry
            // returned.
            File parentDir = instDir.getParentFile();
            File parentParentDir = parentDir.getParentFile();

            if (parentParentDir != null) {
                // The 3rd-party dir is a sibling of the jar's directory. For example, for
                // /opt/inf/lib/x.jar it is /opt/inf/3rd-party.
                File thirdParty = new File (parentParentDir, "3rd-party");

                if (thirdParty.exists()) {
                    return new File[] {parentDir, thirdParty};
                }
            }

            // else just return parent if no 3rd-party can be found
            return new File[] {parentDir};
        }
    }

    /** Used to load a list of jars from a directory.
     */
    private static void addJarsFrom(ArrayList list, File from) {
        String[] files = from.list();
        for (int i = 0; i < files.length; i++) {
            String file = files[i];
            // The suffix match is case-sensitive, and subdirectories are not searched.
            if (file.endsWith(".jar") || file.endsWith(".zip")) {
                list.add(new File(from, file));
	        }
	    }
    }

    /**
     * @return list of jars packaged with britelin
     */
    public static File[] getJarFiles() {
        // Jars are collected in the order of getInstallDirs, directory by directory.
        ArrayList list = new ArrayList();
        File[] dirs = getInstallDirs();
        for (int i = 0; i < dirs.length; i++) {
            addJarsFrom(list, dirs[i]);
        }

        File[] arr = new File[list.size()];
        list.toArray(arr);
        return arr;
    }

    /** Resolve a filename string into a File.
     * @param s filename (not URL string).
     * @return a resource as a File object
     */
    private static File resolveFile(String s) {
        return canonicalize(new File(s));
    }

    /** Resolve a name relative to a file into a canonical File.
     * @param f base File to resolve from.
     * @param s filename (not URL string).
     * @return a resource as a File object
     */
    private static File resolveChild(File f, String s) {
        return canonicalize(new File(f, s));
    }

    /** Canonical File - a file with the shortest string path name. For example,
     * c:\arc\..\cms resolves to c:\cms.
     * @param f base File to resolve from.
     * @return a resource as a File object
     */
    private static File canonicalize(File f) {
        try {
            // Canonical files are also used as map keys for removing duplicates, so equal paths
            // spelled differently collapse to one entry.
            return f.getCanonicalFile();
	    }
	    catch (IOException e) {
            // return File w/o canonization if catch
        }
        // Canonicalization failed with an IOException. Falling back to the absolute path keeps the
        // result absolute either way.
        return f.getAbsoluteFile();
    }

    /**
     * Returns existing class path entries in order. Each jar is followed by the existing entries
     * of its manifest Class-Path. A duplicate is dropped after its first occurrence, and entries
     * that do not exist are skipped.
     */
    private static File[] getClassPathFiles() {
        String classPath = System.getProperty("java.class.path", "");
        ArrayList fileList = new ArrayList();
        String[] cpEntries = StringUtil.split(classPath, File.pathSeparator, false);
        HashMap uniqueEntries = new HashMap();

        for (int i = 0; i < cpEntries.length; i++) {
            File elementFile = resolveFile(cpEntries[i]);
            // put returns null only for a key not seen before, so the duplicate test and the
            // insert happen in one step.
            if (elementFile.exists() && uniqueEntries.put(elementFile, "") == null) {
                fileList.add(elementFile);

                if (elementFile.isFile()) {
                    JarFile jarFile = null;
                    try {
                        jarFile = new JarFile(elementFile);

                        Manifest manifest = jarFile.getManifest();
                        // A jar without a manifest, or a file that is not a jar, throws here and
                        // is skipped by the catch below. The entry itself stays in the list.
                        Attributes mainAttrs = manifest.getMainAttributes();
                        String jarClassPath = mainAttrs.getValue("Class-Path");

                        if (jarClassPath != null) {
                            File parentDir = elementFile.getParentFile();

                            // Manifest Class-Path entries are space-separated and resolved against
                            // the jar's own directory. Jars they name are not expanded further.
                            String[] jarEntries = StringUtil.split(jarClassPath, " ", false);
                            for (int j = 0; j < jarEntries.length; j++) {
                                File entryFile = resolveChild(parentDir, jarEntries[j]);
                                if (entryFile.exists() && uniqueEntries.put(entryFile, "") == null) {
                                    fileList.add(entryFile);
                                }
                            }
                        }
                        jarFile.close();
                    }
                    catch (Exception exc) {
                        try { jarFile.close(); } catch (Exception e) {}
                    }
                }
            }
        }

        File[] classFiles = new File[fileList.size()];
        fileList.toArray(classFiles);
        return classFiles;
    }

    /** Return all existing system classpath entries, including the entries listed
     * in the Class-Path of their jar manifests, as a path string.
     */
    public static String getClassPathString() {

        return StringUtil.join(getClassPathFiles(), File.pathSeparatorChar);
    }

    /** Return all existing system classpath entries (including manifest Class-Path
     * entries) and all britelin related jar files, without duplicates.
     */
    public static File[] getAllFiles() {

        File[] classPathFiles = getClassPathFiles();
        File[] attrFiles = getJarFiles();

        ArrayList fileList = new ArrayList(classPathFiles.length+attrFiles.length);
        HashMap uniqueEntries = new HashMap();

        for (int i = 0; i < classPathFiles.length; i++) {
            // Class path entries come first and are all kept. An install jar is added only if the
            // class path does not already list it.
            uniqueEntries.put(classPathFiles[i],"");
            fileList.add(classPathFiles[i]);
        }

        for (int i = 0; i < attrFiles.length; i++) {
            Object test = uniqueEntries.get(attrFiles[i]);
            if (test == null)  {
                // not already listed
                fileList.add(attrFiles[i]);
            }
        }

        File[] system = new File[fileList.size()];
        fileList.toArray(system);
        return system;
    }

    /** Return the files of getAllFiles() as a path string.
     */
    public static String getAllClassPathString() {
        return StringUtil.join(getAllFiles(), File.pathSeparatorChar);
    }

    /** @return a jar file containing java compiler in spite of being in
     * different directories for different VMs.
     */
    public static URL getToolsJarUrl() {
        File tools = null;
        String javaHome = System.getProperty("java.home");
        if (javaHome != null) {
            // Looks for lib/tools.jar under java.home first, then under its parent directory.
            File jreDir = canonicalize(new File(javaHome));
            File libTools = new File(jreDir, "lib"+File.separatorChar+"tools.jar");
            if (libTools.exists()) {
                tools = libTools;
            }
            else {
                File jdkLibTools = new File(jreDir.getParentFile(), "lib"+File.separatorChar+"tools.jar");
                if (jdkLibTools.exists()) {
                    tools = jdkLibTools;
                }
            }
        }

        if (tools == null) {
            // The javac.lib property names the jar file itself. It is ignored if that file does
            // not exist.
            String javaccLib = System.getProperty("javac.lib");
            if (javaccLib != null) {
                tools = resolveFile(javaccLib);
                if (! tools.exists()) {
                    tools = null;
                }
            }
        }

        if (tools == null) {
            // Last resort: the first entry from getAllFiles whose name is exactly tools.jar.
            File[] cpFiles = getAllFiles();
            for (int i = 0; i < cpFiles.length; i++) {
                String fileName = cpFiles[i].getName();
                if (fileName.equals("tools.jar")) {
                    tools = cpFiles[i];
                    break;
                }
            }
        }
        else {
            tools = canonicalize(tools);
        }

        try {
            return tools == null ? null : canonicalize(tools).toURL();
        }
        catch (MalformedURLException exc) {
            return null;
        }

    }

    /** Merge all given properties into britelin properties.
     */
    public static void mergeProperties(Properties merge) {
        for (Enumeration keys = merge.propertyNames(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            String value = merge.getProperty(key);
            // Values are read with getProperty, so defaults of the given Properties are copied as
            // well. Existing keys are overwritten.
            configProperties.put(key, value);
        }
    }

    /*-------------------- getters --------------------*/

    /**
     * @return the required symbol or itself if undefined in symbols
     */
    public static String getString (String key) {
        String value = cmapProperties.getProperty(key);
        if (value == null) {
          return key;
        }
        else {
            return value;
        }
    }

    /** Return a property from Britelin config or the default value
     * if not present. (Not from System environment).
     */
    public static String getProperty (String key, String defaultValue) {
        String value = configProperties.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        else {
            return value;
        }
    }

    /**
     * @return the string property in the form section.key or the default value
     * if not present
     */
    public static String getSectionProperty (String section, String key, String defaultValue) {
        // For example, section "db" and key "port" read the property "db.port".
        return getProperty(section + '.' + key, defaultValue);
    }

    /**
     * @return the boolean property in the form section.key or the default value
     * if not present
     */
    public static boolean getSectionBoolean (String section, String key, boolean defaultValue) {
        return getBoolean(section + '.' + key, defaultValue);
    }

    /**
     * @return the boolean property or the default value if not present; any value
     * other than "true" counts as false.
     */
    public static boolean getBoolean (String key, boolean defaultValue) {
        String value = configProperties.getProperty(key);
        if (value == null) {
	    return defaultValue;
        }
        // The comparison is case-sensitive, so "TRUE" or "yes" gives false.
        return "true".equals(value);
    }

    /**
     * @return the int property in the form section.key or the default value
     * if not present
     */
    public static int getSectionInt (String section, String key, int defaultValue) {
        return getInt(section + '.' + key, defaultValue);
    }
    
    public static int getInt(String key, int defaultValue) {
        String aValue = configProperties.getProperty(key);

        if (aValue == null) {
            return defaultValue;
        }
        else {
            int result = defaultValue;
            try {
                // Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero octal. For
                // example, "0x10" gives 16 and "010" gives 8. A value that cannot be parsed
                // returns the default.
                result = Integer.decode(aValue).intValue();
            }
            catch (NumberFormatException exc) {}
            return result;
        }
    }

}
