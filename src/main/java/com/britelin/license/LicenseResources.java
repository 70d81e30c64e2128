package com.britelin.license;

/** This class just holds resources accessed by
 * LicenseClassLoader.
 */
class LicenseResources {

    /** The name of the license data file.
     */
    static String getLicenseFileName() {
        // Opened by LicenseClassLoader.openResource. If it is absent, the JVM exits with the
        // incomplete message.
        return "m.dat";
    }

    /** Return message for incomplete dat file.
     */
    static String getIncompleteMessage() {
        return "License Data Not Complete";
    }
}
