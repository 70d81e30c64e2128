/*
 * Tests the configuration class through its static API. Merged properties are read back as
 * numbers, flags and section keys with defaults. The code location, install directories and jar
 * lists are checked twice: once for classes in a directory, and once for a jar built on the spot
 * and loaded in a class loader of its own, with a configuration file, system properties and plugin
 * files in place. Each system property a test sets is cleared in a finally block, so later tests
 * see none of them.
 */
package com.britelin.config;

import static org.junit.Assert.*;

import com.britelin.plugin.PluginFiles;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void propertiesAndSymbols() {
        Properties p = new Properties();
        // The three numbers cover decimal, hex and octal: "12" gives 12, "0x10" gives 16 and "010"
        // gives 8, as the asserts below show.
        p.setProperty("t.dec", "12");
        p.setProperty("t.hex", "0x10");
        p.setProperty("t.oct", "010");
        p.setProperty("t.bad", "twelve");
        p.setProperty("t.flag", "true");
        p.setProperty("sec.name", "value");
        Config.mergeProperties(p);
        assertEquals(12, Config.getInt("t.dec", 0));
        assertEquals(16, Config.getInt("t.hex", 0));
        assertEquals(8, Config.getInt("t.oct", 0));
        // Text that is no number yields the given default, here -1, rather than throwing.
        assertEquals(-1, Config.getInt("t.bad", -1));
        // Section lookups join the section and the key, so this reads "t.missing"; that key is
        // absent, so the default 7 comes back.
        assertEquals(7, Config.getSectionInt("t", "missing", 7));
        assertTrue(Config.getBoolean("t.flag", false));
        // The key "sec.name" is present with the text "value", so the result is false and not the
        // default true; a present value decides the result even when it is no flag.
        assertFalse(Config.getSectionBoolean("sec", "name", true));
        assertEquals("value", Config.getSectionProperty("sec", "name", null));
        assertEquals("dflt", Config.getProperty("no.such.key", "dflt"));
        // java.home was never merged, so this shows the lookup falling back to the JVM's system
        // properties.
        assertEquals(System.getProperty("java.home"), Config.getProperty("java.home", null));
        // getString maps a class name to another; a name with no mapping comes back unchanged, as
        // the next assert shows.
        assertEquals("com.britelin.tidy.TidyDocumentBuilder", Config.getString("com.britelin.helpers.jtidy.THTMLDocumentBuilder"));
        assertEquals("not.Mapped", Config.getString("not.Mapped"));
    }

    @Test
    public void codeLocationOfClassesInADirectory() throws Exception {
        // The directory this class was loaded from, made canonical because the code location is
        // compared with File.equals.
        File classes = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getCanonicalFile();
        assertEquals(classes, Config.getCodeLocation());
        assertEquals(Arrays.asList(new File[] {classes}), Arrays.asList(Config.getInstallDirs()));
        // When the library runs from a classes directory there are no jar files.
        assertEquals(0, Config.getJarFiles().length);
        assertTrue(Arrays.asList(Config.getAllFiles()).contains(classes));
        assertEquals(Config.getClassPathString(), Config.getAllClassPathString());
        File tools = tmp.newFile("tools.jar");
        // The tools jar is pointed at an empty temporary file through a system property.
        System.setProperty("javac.lib", tools.getPath());
        try {
            URL url = Config.getToolsJarUrl();
            // The result is checked only when the JDK has no tools.jar under java.home/lib or
            // java.home/../lib, since only then must the property decide.
            if (!new File(System.getProperty("java.home"), "lib/tools.jar").exists()
                && !new File(System.getProperty("java.home"), "../lib/tools.jar").exists())
                assertEquals(tools.getCanonicalFile().toURI().toURL(), url);
        } finally {
            System.clearProperty("javac.lib");
        }
    }

    /**
     * The URL a class was loaded from, either a directory or a jar.
     */
    static URL jarOf(Class c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * Invokes a public static method reflectively, with no argument when arg is null. getMethod
     * needs an exact match, so the parameter type must equal the argument's runtime class; a
     * String argument finds name(String).
     */
    static Object call(Class c, String name, Object arg) throws Exception {
        Method m = arg == null ? c.getMethod(name) : c.getMethod(name, arg.getClass());
        return m.invoke(null, arg == null ? new Object[0] : new Object[] {arg});
    }

    /**
     * The library as a jar under a path with a space, loaded afresh with a configuration file and a
     * plugin directory set.
     */
    @Test
    public void libraryInAJarWithItsPlugins() throws Exception {
        // The folder name holds a space, so locating the jar needs a correct URI-to-file decoding;
        // lib and 3rd-party sit side by side under it.
        File inst = tmp.newFolder("My Tools"), lib = new File(inst, "lib"), third = new File(inst, "3rd-party");
        lib.mkdir();
        third.mkdir();
        // Going through toURI keeps escaped characters such as the space from ending up in the
        // file name.
        File classes = new File(jarOf(Config.class).toURI());
        File jar = new File(lib, "britelin.jar");
        // Entries alternate between a path inside the jar and the File holding its bytes, the form
        // addTree builds and zip takes.
        java.util.ArrayList entries = new java.util.ArrayList();
        addTree(entries, classes, "");
        PluginFiles.zip(jar, entries.toArray());
        PluginFiles.zip(new File(third, "extra.jar"), new Object[] {"x.txt", "x"});
        File users = tmp.newFolder("users");
        // Three plugin files are placed beside the jar, in the third-party folder and in the user
        // plugin folder, each with its own name so the registry lookups below can tell them apart.
        PluginFiles.plugin(new File(lib, "beside.plugin"), "name=beside\n", classes, new String[0]);
        PluginFiles.plugin(new File(third, "third.plugin"), "name=third\n", classes, new String[0]);
        PluginFiles.plugin(new File(users, "user.plugin"), "name=fromdir\n", classes, new String[0]);
        File conf = tmp.newFile("my.prop");
        // Both keys are set in the file. b.key is also set as a system property below, and the
        // asserts expect the file to win for a.key and the system property for b.key.
        java.nio.file.Files.write(conf.toPath(), "a.key=file\nb.key=file\n".getBytes());

        System.setProperty("com.britelin.config", conf.getPath());
        System.setProperty("b.key", "system");
        System.setProperty("britelin.plugins.dir", users.getPath());
        try {
            // The parent is the system loader's parent, so the configuration class cannot come
            // from the test class path. It must load from the jar built above, and the other URLs
            // supply the libraries it needs.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL(),
                jarOf(org.apache.xerces.parsers.SAXParser.class), jarOf(org.w3c.tidy.Tidy.class),
                jarOf(jregex.Pattern.class), jarOf(org.apache.tools.ant.Task.class)},
                ClassLoader.getSystemClassLoader().getParent());
            // A fresh class runs its static setup again, so it reads the properties set just
            // above.
            Class config = loader.loadClass("com.britelin.config.Config");
            assertEquals("file", config.getMethod("getProperty", String.class, String.class).invoke(null, "a.key", null));
            assertEquals("system", config.getMethod("getProperty", String.class, String.class).invoke(null, "b.key", null));
            assertEquals(jar.getCanonicalFile(), call(config, "getCodeLocation", null));
            // The install directories come in this order: the jar's lib folder, then 3rd-party.
            assertEquals(Arrays.asList(new File[] {lib.getCanonicalFile(), third}),
                Arrays.asList((File[]) call(config, "getInstallDirs", null)));
            // Two jars: the library jar and extra.jar; the plugin files do not count.
            assertEquals(2, ((File[]) call(config, "getJarFiles", null)).length);

            // The registry is loaded through the same loader, so it shares that fresh
            // configuration and finds plugins in all three places.
            Class registry = loader.loadClass("com.britelin.plugin.PluginRegistry");
            assertNotNull(call(registry, "getPlugin", "beside"));
            assertNotNull(call(registry, "getPlugin", "third"));
            assertNotNull(call(registry, "getPlugin", "fromdir"));
        } finally {
            System.clearProperty("com.britelin.config");
            System.clearProperty("b.key");
            System.clearProperty("britelin.plugins.dir");
        }
    }

    /**
     * Walks a directory depth first. For each file it adds the path relative to the root, joined
     * with '/', then the File itself; for example com/x/A.class followed by its File. Directories
     * add no entry of their own.
     */
    static void addTree(java.util.ArrayList entries, File dir, String prefix) {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) addTree(entries, files[i], prefix + files[i].getName() + "/");
            else {
                entries.add(prefix + files[i].getName());
                entries.add(files[i]);
            }
        }
    }
}
