package com.britelin.plugin.apis;

import com.britelin.plugin.Component;
import com.britelin.plugin.PluginRegistry;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public final class Ant {

    static Class antExtensionClass;

    /**
     * Turns a missing class into an unchecked NoClassDefFoundError that carries the original
     * message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Writes one string attribute value into the given bean.
     */
    public abstract static class AttributeSetter {
        public abstract void set(Object bean, String value);
    }

    /** Registers the Ant tasks contributed by plugins with the project. */
    public static final class AntTask extends Task {

        boolean verbose;

        public void setVerbose(boolean verbose) {
            this.verbose = verbose;
        }

        static Project initialized;

        /** Returns true only on the first call for a project. */
        static synchronized boolean tryClaim(Project project) {
            if (initialized != project) {
                initialized = project;
                return true;
            }
            return false;
        }

        /** Runs after Ant has set the attributes, so verbose is known here. */
        public void execute() {
            Project project = getProject();

            // Only the first AntTask of a project registers the definitions.
            if (!tryClaim(project)) return;

            // The class is looked up once by name and then reused from antExtensionClass.
            Component.Iterator c = PluginRegistry.getComponents(antExtensionClass == null ?
                antExtensionClass = Ant.classForName("com.britelin.plugin.apis.Ant$AntExtension") :
                antExtensionClass
            );

            for (Component next = c.next(); next != null; next = c.next()) {
                try {
                    project.addTaskDefinition(next.getName(), next.getIMPL());
                    if (verbose) {
                        log("Added Ant Task: " + next.getName());
                    }
                } catch (Exception e) {
                    // components that cannot be registered are skipped with a warning
                    log("Skipped Ant Task: " + next.getName() + " (" + e + ")", Project.MSG_WARN);
                }
            }

        }
    }

    public interface AntExtension {
    }
}
