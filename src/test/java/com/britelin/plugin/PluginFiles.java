package com.britelin.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

/**
 * Makes plugin files for the tests: compiled classes in a jar, the jar and plugin.properties in a
 * zip.
 */
public class PluginFiles {

    /** Compiles the sources (name, text pairs) against the test class path into dir. */
    public static void compile(File dir, String[] sources) throws IOException {
        ArrayList args = new ArrayList(Arrays.asList(new String[] {"-d", dir.getPath(), "-cp",
            System.getProperty("java.class.path") + File.pathSeparator + dir.getPath()}));
        for (int i = 0; i < sources.length; i += 2) {
            File f = new File(dir, sources[i] + ".java");
            write(f, sources[i + 1].getBytes("UTF-8"));
            args.add(f.getPath());
        }
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) args.toArray(new String[0])) != 0)
            throw new IOException("compilation failed");
    }

    static void write(File f, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(f);
        out.write(bytes);
        out.close();
    }

    /** Writes a zip of (entry name, file or String content) pairs. */
    public static File zip(File file, Object[] entries) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            Object content = entries[i + 1];
            if (content instanceof String) {
                out.write(((String) content).getBytes("UTF-8"));
            } else {
                out.write(java.nio.file.Files.readAllBytes(((File) content).toPath()));
            }
            out.closeEntry();
        }
        out.close();
        return file;
    }

    /** A plugin file holding one jar of the given classes (class files named without .class). */
    public static File plugin(File file, String properties, File classDir, String[] classNames) throws IOException {
        Object[] classes = new Object[classNames.length * 2];
        for (int i = 0; i < classNames.length; i++) {
            classes[2 * i] = classNames[i].replace('.', '/') + ".class";
            classes[2 * i + 1] = new File(classDir, classNames[i].replace('.', '/') + ".class");
        }
        File jar = zip(new File(file.getPath() + ".jar"), classes);
        zip(file, new Object[] {"plugin.properties", properties, "classes.jar", jar});
        jar.delete();
        return file;
    }
}
