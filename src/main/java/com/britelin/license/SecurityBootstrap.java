package com.britelin.license;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.Enumeration;

/** Provides access to licensed code classes
 *
 */
public final class SecurityBootstrap implements com.britelin.util.StringArrayProvider {

    public static final int LEVEL_ONE   = 1;
    public static final int LEVEL_TWO   = 2;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR  = 4;

    /**
     * Both are assigned exactly once, in the static initializer.
     */
    final static SecurityBootstrap instance;
    final static LicenseClassLoader loader;

    /** String table loaded by the LicenseClassLoader. */
    static String[] resourceNames;
    
    static String[] licenseInfo;

    static {
        boolean successful = false;

        // Proceed with security setup
        if (Security.getProvider("SUN") == null) {

            // No provider is registered as "SUN". The first provider offering both SHA and
            // SHA1withDSA is registered again under that name, so lookups naming "SUN" succeed.
            Provider[] providers = Security.getProviders();
            for (int i = 0; i < providers.length; i++) {

                Provider suitable = providers[i];
                try {
                    String name = suitable.getName();
                    // Check for a mapping of "SHA"
                    MessageDigest.getInstance("SHA", name);
                    // Check for a mapping of "SHA1withDSA"
                    Signature.getInstance("SHA1withDSA", name);
                    Security.addProvider(new ProviderWrapper (suitable));
                    successful = true;
                    break;
        	    }
                catch (NoSuchProviderException ignorable) {}
                catch (NoSuchAlgorithmException ignorable) {}
        	}
    	}
        else {
            successful = true;
        }

        if (! successful) {
            System.err.println("No adequate security provider found!");
            // Without such a provider the JVM exits with status 1 during class initialization.
            System.exit(1);
        }

        // Create trusted bootstrap instance
        instance = new SecurityBootstrap();
        // Load and run license classloader
        loader = new LicenseClassLoader();
    }

    public static void checkFeature (int featureId, int expSlot) {
        // Exits the JVM unless expSlot matches the license slot and the feature bit is set.
        loader.checkFeatureBit(featureId, expSlot);
    }

    public String[] getNames() {
        // Null until the loader has parsed the license data.
        return licenseInfo;
    }

    /** Load licensed class by name.
     */
    public static Class loadClassByName(String name) {
        // Names pass through Config.getString first, so a cmap.prop entry can redirect a name to
        // an alias.
        return loader.findClassByAlias(com.britelin.config.Config.getString(name));
    }

    /** Create instance of licensed class by it's name.
     */
    public static Object newInstanceOf(String className) {
        Class result = loader.findClassByAlias(com.britelin.config.Config.getString(className));

        if (result == null) {
            return null;
        }

        try {
            // Any throwable during construction is printed, and null is returned.
            return result.newInstance();
        }
        catch (Throwable createdWithException) {
            createdWithException.printStackTrace();
            return null;
        }
    }

    /** Registers the entries of a provider that supports SHA and
     *  SHA1withDSA under the provider name "SUN".
     */
    final static class ProviderWrapper extends Provider {
        ProviderWrapper (Provider clone) {
            super(/* name = */"SUN",
                  /* version = */1.0d,	
        	      /* comment = */"Fake Wrapper for SUN Security Provider");

            // Copies every entry of the given provider into this one, which is named "SUN" with
            // version 1.0.
            for (Enumeration keys = clone.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                this.put(key, clone.get(key));
            }
        }

        /** Always reports the name "SUN".
         */
        public String getName() {
            return "SUN";
        }
    }
}
