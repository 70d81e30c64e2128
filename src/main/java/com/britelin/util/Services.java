/*
 * Finds and loads classes by name, and lists provider classes from META-INF/services files.
 * forName sends a name through Config.getString and then loadClass, and the newInstance helpers
 * build objects from the class it returns. providers gives a lazy ServiceIterator per class
 * loader; each one reads every services file its loader can see, parses the files line by line and
 * loads each named class only when hasNext is called.
 */
package com.britelin.util;

import com.britelin.config.Config;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Locates services using META-INF service files.
 */

public class Services {
	/**
	 * When non-null, this loader is tried first by forName, before the thread's context loader.
	 */
	static ClassLoader contextLoader;

    /**
     * Attempts to load a class from the given custom classloader,
     * the context classloader, or using Class.forName().
     * @see #forName
     *
     * @param name
     * @param parentClassLoader
     * @return the loaded class
     */
    private static Class loadClass(String name, ClassLoader parentClassLoader)
            throws ClassNotFoundException {
        // Any failure here is ignored so the next loader gets its turn.
        try {
            if (parentClassLoader != null) {
                return parentClassLoader.loadClass(name);
            }
        }
        catch (Exception ign) { //e.g. ClassNotFound
        }
        try {
            ClassLoader fallbackLoader = Thread.currentThread().getContextClassLoader();
            if (fallbackLoader != null) {
                return fallbackLoader.loadClass(name);
            }
        }
        catch (Exception ign) { //e.g. ClassNotFound
        }
        // Last resort: this is the only step whose ClassNotFoundException reaches the caller.
        return Class.forName(name);
    }

    public static Class forName(String className) throws ClassNotFoundException {
        // The name loaded is the one returned by Config.getString, not necessarily className
        // itself.
        String newClassName = Config.getString(className);
        return loadClass(newClassName, contextLoader);
    }


    public static Object newInstance2(String className)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return forName(className).newInstance();
    }

    public static Object newInstanceOrNull(String className) {
        try {
            return newInstance2(className);
        } catch (Throwable T) {
            return null;
        }
    }

    public static Object newInstanceArgs(String className,
            Object[] args) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // Each parameter type is the argument's runtime class. getConstructor matches types
        // exactly, so an Integer argument will not find a constructor declared with int or Number,
        // and the call throws NoSuchMethodException.
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        return newInstanceTyped(className, types, args);
    }

    public static Object newInstanceTyped(String className,
            Class[] types, Object[] args)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Class clz = forName(className);
        if (clz == null) {
            return null;
        }
        Constructor cons = clz.getConstructor(types);
        return cons.newInstance(args);
    }

    public static Object newInstanceOfClass(Class clz, Class[] types, Object[] args)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        Constructor cons = clz.getConstructor(types);
        return cons.newInstance(args);
    }

	public static String stackTraceToString(Throwable t) {
        StringWriter str = new StringWriter();
        PrintWriter transfer = new PrintWriter(str);
        t.printStackTrace(transfer);
        // Closing the PrintWriter flushes the trace into the StringWriter before it is read.
        transfer.close();
        return str.toString();
    }

    public static Iterator providers(Class service) {
		ClassLoader cl = service.getClassLoader();
		// When the two loaders differ, providers of both are returned. Each ServiceIterator keeps
		// its own set of seen names, so a class named in files of both loaders can appear twice.
		if (cl != Thread.currentThread().getContextClassLoader()) {

			final Iterator it1 = providersIn(service, service.getClassLoader());
			final Iterator it2 = providersIn(service, Thread.currentThread().getContextClassLoader());

			return new Iterator() {
				Iterator current = it1;

				// The switch to the second iterator happens only here, so callers must call
				// hasNext before each next.
				public boolean hasNext() {
					if (current.hasNext()) {
						return true;
					}
					else if (current == it1) {
						current = it2;
						return current.hasNext();
					}
					else {
						return false;
					}
				}

				public Object next() {
					return current.next();
				}

				// Removal is ignored without error.
				public void remove() {
					/* deny */
				}
			};
		}

		return providersIn(service, cl);
	}


	/**
	 * Gets providers of SPI service visible to given class loader.
	 *
	 * @param serviceClass service class
	 * @param loader class loader
	 * @return Iterator over provider classes
	 */
	public static Iterator providersIn(Class serviceClass, ClassLoader loader) {
		// Services are looked up under the class's fully qualified name.
		return providersNamed(serviceClass.getName(), loader);
	}

	/**
	 * Gets providers of SPI service visible to given class loader.
	 *
	 * @param serviceName service name
	 * @param loader class loader
	 * @return Iterator over provider classes
	 */
	public static Iterator providersNamed(String serviceName, ClassLoader loader) {
	    return new ServiceIterator(serviceName, loader);
	}


	// Parse a service-provider configuration file
    private static Iterator parseServiceFile(URL u, Set returned)
    {
        InputStream in = null;
        BufferedReader r = null;
        // An IOException while reading ends the read, and the names gathered so far are still
        // returned. The result is never null.
        ArrayList names = new ArrayList();
        try {
            in = u.openStream();
            r = new BufferedReader(new InputStreamReader(in, "utf-8"));
            String ln;
            while ((ln = r.readLine()) != null) {
                parseServiceLine(ln, names, returned);
            }
        } catch (IOException x) {

           } finally {
            try {
                if (r != null) r.close();
                if (in != null) in.close();
            } catch (IOException y) { }
        }
        return names.iterator();
    }

	private static void parseServiceLine(String line, ArrayList names, Set seen) throws IOException
	{
	    // Text after '#' is a comment. For example, "com.x.Impl # note" becomes "com.x.Impl".
	    int ci = line.indexOf('#');
	    if (ci >= 0) line = line.substring(0, ci);
	    line = line.trim();
	    int n = line.length();
	    if (n != 0) {
	       // A line with inner spaces, or with characters other than Java identifier parts and
	       // dots, is skipped without error.
	       if ((line.indexOf(' ') >= 0) || (line.indexOf('\t') >= 0))
		        return;
	        if (!Character.isJavaIdentifierStart(line.charAt(0)))
		        return;
	        for (int i = 1; i < n; i++) {
		        char c = line.charAt(i);
		        if (!Character.isJavaIdentifierPart(c) && (c != '.'))
		            return;
	        }
	        // The seen set is shared across all files of one iterator, so each name is added only
	        // once.
	        if (!seen.contains(line)) {
		        names.add(line);
		        seen.add(line);
	        }
	    }
	}

	private static class ServiceIterator implements Iterator {
	    String serviceName;
	    ClassLoader loader;
		Enumeration resources = null;
		Iterator providerNames = null;
		/**
		 * Names already returned, shared by every services file this iterator reads.
		 */
		Set seenNames = new HashSet();
		/**
		 * A class already loaded but not yet handed out by next, so repeated hasNext calls load
		 * nothing new.
		 */
		Class nextClass = null;

		public void remove() { throw new UnsupportedOperationException(); }

	    public boolean hasNext()
	    {
			if (nextClass != null) {
				return true;
			}
			// Resources are looked up on first use. If the lookup fails, resources stays null and
			// the next hasNext tries again.
			if (resources == null) {
				try {
					String fullName = "META-INF/services/" + serviceName;
					resources = loader == null ?
						ClassLoader.getSystemResources(fullName) :
						loader.getResources(fullName);
				} catch (IOException x) {
					return false;
				}
			}
			while (true) {
				if (providerNames != null && providerNames.hasNext()) {
					try {
						// Loading initializes the class. Only ClassNotFoundException is skipped;
						// other errors propagate.
						// Loaded through the loader the services file was read with.
						nextClass = Class.forName(providerNames.next().toString(), true,
							loader == null ? ClassLoader.getSystemClassLoader() : loader);
						return true;
					} catch (ClassNotFoundException x) {
						// skip providers that cannot be loaded
						continue;
					}
				}
				// The current file is used up, so the next resource is parsed. A file with no
				// usable names yields an empty iterator, and the outer loop moves past it.
				providerNames = null;
				while (resources.hasMoreElements()) {
					URL u = (URL)resources.nextElement();
					providerNames = parseServiceFile(u, seenNames);
					if (providerNames != null) break;
				}
				// Only reached when no services files remain.
				if (providerNames == null) return false;
			}
		}

		public Object next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			Class c = nextClass;
			// Clearing the cached class makes the next hasNext look up the following provider.
			nextClass = null;
			return c;
		}

		private ServiceIterator(String serviceName, ClassLoader loader) {
			this.serviceName = serviceName;
			this.loader = loader;
		}

	}




}
