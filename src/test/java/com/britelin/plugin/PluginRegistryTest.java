/*
 * Tests the plugin registry against plugin files that are built once for the whole class.
 * makePlugins compiles three small classes into a "greet" plugin with three components and a
 * "user" plugin that depends on greet, then registers both. The registry is reached only through
 * static calls, so every test sees these plugins and any plugin that an earlier test registered.
 * The tests cover built-in components, lookup by name, API and features, the type check on a
 * component's class, loading classes through a dependency, Ant integration, and registering a
 * plugin again after its file changed.
 */
package com.britelin.plugin;

import static org.junit.Assert.*;

import com.britelin.plugin.apis.Ant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginRegistryTest {

    /**
     * A class rule, so one folder holds the compiled classes and plugin files for all tests;
     * makePlugins writes them only once.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File classes, greet, user;

    /**
     * The class keeps its result in a public static field. The test reads it by reflection because
     * Greeter is only on the plugin's class loader, not on the test's.
     */
    static final String GREETER = "package greet; public class Greeter implements Runnable {"
        + " public static String said; public void run() { said = \"hello\"; } }";
    /**
     * An Ant task that also implements AntExtension. Running it sets the "greeting" property,
     * which antTaskAddsThePluginTasks checks.
     */
    static final String TASK = "package greet; public class HelloTask extends org.apache.tools.ant.Task"
        + " implements com.britelin.plugin.apis.Ant.AntExtension {"
        + " public void execute() { getProject().setProperty(\"greeting\", \"hello from plugin\"); } }";
    /**
     * Refers to greet.Greeter. The user jar holds only user.User, so at run time Greeter must come
     * from the greet plugin that user lists as a dependency.
     */
    static final String USER = "package user; public class User implements Runnable {"
        + " public void run() { new greet.Greeter().run(); } }";

    @BeforeClass
    public static void makePlugins() throws Exception {
        classes = tmp.newFolder("classes");
        PluginFiles.compile(classes, new String[] {"Greeter", GREETER, "HelloTask", TASK, "User", USER});
        // Each numbered key group describes one component: its name, the API interface, the class
        // that implements it and optional features. Group 3 pairs the Runnable API with HelloTask,
        // which is not a Runnable, for the type check in the next test.
        greet = PluginFiles.plugin(new File(tmp.getRoot(), "greet.plugin"),
            "name=greet\nversion=2.0\ndescription=says hello\n"
            + "1.name=Greeter\n1.api=java.lang.Runnable\n1.class=greet.Greeter\n1.features=lang=EN\n"
            + "2.name=Hello\n2.api=com.britelin.plugin.apis.Ant$AntExtension\n2.class=greet.HelloTask\n"
            + "3.name=Mismatch\n3.api=java.lang.Runnable\n3.class=greet.HelloTask\n",
            classes, new String[] {"greet.Greeter", "greet.HelloTask"});
        user = PluginFiles.plugin(new File(tmp.getRoot(), "user.plugin"),
            "name=user\ndependencies=greet\n1.name=User\n1.api=java.lang.Runnable\n1.class=user.User\n",
            classes, new String[] {"user.User"});
        // registerPlugin accepts a File or a URL string, and each call returns the registered
        // Plugin.
        assertNotNull(PluginRegistry.registerPlugin(greet));
        assertNotNull(PluginRegistry.registerPlugin(user.toURI().toURL().toString()));
    }

    /**
     * Built-in components are found by class or by a name such as "DOM.Document".
     */
    @Test
    public void builtInComponents() {
        assertTrue(PluginRegistry.getInstance(DocumentBuilderFactory.class) instanceof DocumentBuilderFactory);
        assertTrue(PluginRegistry.getInstance("DOM.Document") instanceof org.w3c.dom.Document);
        assertTrue(PluginRegistry.getInstance(SAXParserFactory.class) instanceof SAXParserFactory);
        assertNull(PluginRegistry.getInstance("PXSLTC:TransformerFactory"));
    }

    @Test
    public void pluginComponentsByApiNameAndFeatures() throws Exception {
        Plugin p = PluginRegistry.getPlugin("greet");
        assertEquals("2.0", p.getVersion());
        boolean listed = false;
        Plugin.Iterator it = PluginRegistry.getPlugins();
        // The iterator signals its end by returning null.
        for (Plugin q = it.next(); q != null; q = it.next()) listed |= q == p;
        assertTrue(listed);

        Runnable r = (Runnable) PluginRegistry.getInstance("greet:Greeter");
        r.run();
        assertEquals("hello", r.getClass().getField("said").get(null));
        // Components are named "plugin:component". The instance's class comes from a class loader
        // other than the JDK's.
        assertNotSame(Runnable.class.getClassLoader(), r.getClass().getClassLoader());

        // The "lang=EN" features match Greeter's declared features. "lang=DE" matches no
        // component, so the lookup gives null.
        Features en = new Features("lang=EN");
        assertEquals("Greeter", PluginRegistry.getDefaultComponent(Runnable.class, en).getName());
        assertNull(PluginRegistry.getDefaultComponent(Runnable.class, new Features("lang=DE")));
        int runnables = 0;
        // makePlugins declares three Runnable components: Greeter, Mismatch and User.
        Component.Iterator ci = PluginRegistry.getComponents(Runnable.class);
        for (Component c = ci.next(); c != null; c = ci.next()) runnables++;
        assertEquals(3, runnables);

        // a class of the wrong type is refused on every call
        Component mismatch = PluginRegistry.getDefaultComponent("greet:Mismatch");
        for (int i = 0; i < 2; i++) {
            try {
                mismatch.getInstance();
                fail();
            } catch (ClassCastException e) {
            }
        }

        // a dependency's classes are loaded through its plugin
        Component userComp = PluginRegistry.getDefaultComponent("user:User");
        // Making User the default for Runnable lets getInstance(Runnable.class) create it. Its run
        // then loads greet.Greeter through the dependency.
        PluginRegistry.setDefaultComponent(userComp);
        assertSame(userComp, PluginRegistry.getDefaultComponent(Runnable.class));
        ((Runnable) PluginRegistry.getInstance(Runnable.class)).run();
    }

    /**
     * The build file defines plugintasks with AntTask. With verbose on, running it logs each task
     * it adds and makes Hello usable inside the run target.
     */
    @Test
    public void antTaskAddsThePluginTasks() throws Exception {
        File build = new File(tmp.getRoot(), "build.xml");
        PluginFiles.write(build, ("<project name=\"p\" default=\"run\">"
            + "<taskdef name=\"plugintasks\" classname=\"com.britelin.plugin.apis.Ant$AntTask\"/>"
            + "<plugintasks verbose=\"true\"/>"
            + "<target name=\"run\"><Hello/></target></project>").getBytes("UTF-8"));
        Project project = new Project();
        project.init();
        DefaultLogger log = new DefaultLogger();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        log.setOutputPrintStream(new PrintStream(out, true));
        log.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(log);
        // configureProject runs the top-level plugintasks element, so Hello exists before the
        // target runs.
        ProjectHelper.configureProject(project, build);
        project.executeTarget("run");
        assertEquals("hello from plugin", project.getProperty("greeting"));
        assertTrue(out.toString(), out.toString().contains("Added Ant Task: Hello"));
        // A second Project configured from the same file gets the tasks as well, and Hello sets
        // its property there too.
        Project second = new Project();
        second.init();
        ProjectHelper.configureProject(second, build);
        second.executeTarget("run");
        assertEquals("hello from plugin", second.getProperty("greeting"));
    }

    /**
     * The plugin file is rewritten with version 2.
     */
    @Test
    public void changedPluginIsRegisteredAgain() throws Exception {
        File changing = PluginFiles.plugin(new File(tmp.getRoot(), "changing.plugin"),
            "name=changing\nversion=1\n", classes, new String[0]);
        Plugin first = PluginRegistry.registerPlugin(changing);
        PluginFiles.plugin(changing, "name=changing\nversion=2\n", classes, new String[0]);
        // Moving the modification time five seconds ahead makes the file newer than the time it
        // was registered, however coarse the file system's timestamps are. validate then registers
        // the plugin again.
        changing.setLastModified(System.currentTimeMillis() + 5000);
        first.validate(System.currentTimeMillis());
        // Only version "2" is listed, so the new registration took the place of the old one
        // instead of sitting beside it.
        Plugin.Iterator it = PluginRegistry.getPlugins();
        String versions = "";
        for (Plugin q = it.next(); q != null; q = it.next())
            if (q.getName() == "changing") versions += q.getVersion();
        assertEquals("2", versions);

        // a plugin that depends on a changed one runs the new classes
        File v1 = tmp.newFolder("shapes1"), v2 = tmp.newFolder("shapes2");
        // Shape is compiled in two versions in separate folders, and Painter only against v1. The
        // painter plugin's jar holds only Painter, so Shape comes from the shapes plugin.
        PluginFiles.compile(v1, new String[] {"Shape", SHAPE.replace("VERSION", "v1"), "Painter", PAINTER});
        PluginFiles.compile(v2, new String[] {"Shape", SHAPE.replace("VERSION", "v2")});
        File shapes = PluginFiles.plugin(new File(tmp.getRoot(), "shapes.plugin"), "name=shapes\n", v1, new String[] {"shapes.Shape"});
        PluginRegistry.registerPlugin(shapes);
        PluginRegistry.registerPlugin(PluginFiles.plugin(new File(tmp.getRoot(), "painter.plugin"),
            "name=painter\ndependencies=shapes\n1.name=Painter\n1.api=java.lang.Runnable\n1.class=painter.Painter\n",
            v1, new String[] {"painter.Painter"}));
        assertEquals("v1", paint());
        // After shapes is rebuilt from v2 and validated, the painter instance created next returns
        // "v2". So validating shapes also changes the classes seen by the plugin that depends on
        // it.
        PluginFiles.plugin(shapes, "name=shapes\n", v2, new String[] {"shapes.Shape"});
        shapes.setLastModified(System.currentTimeMillis() + 5000);
        PluginRegistry.getPlugin("shapes").validate(System.currentTimeMillis());
        assertEquals("v2", paint());
    }

    static final String SHAPE = "package shapes; public class Shape { public static String name() { return \"VERSION\"; } }";
    static final String PAINTER = "package painter; public class Painter implements Runnable {"
        + " public static String painted; public void run() { painted = shapes.Shape.name(); } }";

    /**
     * Creates a fresh Painter, runs it, and reads the static field it set by reflection.
     */
    static String paint() throws Exception {
        Runnable r = (Runnable) PluginRegistry.getInstance("painter:Painter");
        r.run();
        return (String) r.getClass().getField("painted").get(null);
    }
}
