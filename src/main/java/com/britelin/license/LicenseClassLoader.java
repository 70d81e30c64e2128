/*
 * Loads classes whose bytes are stored XOR-masked and gzipped, once license data and a class index
 * have been checked against a signature. The constructor runs a fixed chain in which each step
 * needs state set by the ones before it: the string table (strings), the mask key (xorKey) and
 * publicKey. Any failed check goes to fail, which prints a message and exits the VM. Afterwards
 * loadClass defines the names listed in classResources itself and hands every other name to the
 * parent or system loader. SecurityBootstrap reads the string table and license info through its
 * static fields and asks checkFeatureBit for feature checks.
 */
package com.britelin.license;

import com.britelin.util.PublicKeyReader;
import com.britelin.util.io.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Class loader for the licensed classes, kept apart from
 *  the client app.
 *
 */
class LicenseClassLoader extends ClassLoader {

    /**
     * Read once when the class is initialized; openResource splits it with pathSeparator when it
     * scans the classpath.
     */
    static final String classPath = System.getProperty("java.class.path");
    static final String pathSeparator = File.pathSeparator;

    /**
     * Bit n set means feature n is enabled, as checkFeatureBit tests; scheduleExpiryCheck sets it
     * to 0 once expiryDate has passed.
     */
    long featureMask;        // License Features (applicable to the code license)
    long serialNumber;       // The license serial number used for identification
    /**
     * A value of 0 turns off every expiry check in scheduleExpiryCheck.
     */
    long expiryDate;         // Expiry time in ms of the actual code loaded, 0 for none
    /**
     * checkFeatureBit compares this with the slot its caller passes.
     */
    int expectedSlot;        // A slot id of the actual code loaded
    /**
     * Selects the edition label strings[23 + editionIndex] in loadLicenseInfo.
     */
    int editionIndex;        // Edition index of the actual code loaded

    /**
     * Used as a repeating XOR mask by loadLicenseInfo, verifyAndLoadClassIndex and loadClass, so
     * loadDigest must run before any of them.
     */
    byte[] xorKey;                      // Initialized in loadDigest()
    PublicKey publicKey;                // Initialized in loadPublicKey()

    /**
     * Holds one element until loadStringTable replaces it, so failIf and fail need that method to
     * have run before they index past 0.
     */
    private static String[] strings = { "" };

    /**
     * Maps a licensed class name either to the name itself, meaning not yet defined, or to the
     * defined Class; loadClass tells the two apart with instanceof.
     */
    final Hashtable classResources = new java.util.Hashtable();

    /**
     * Maps an alias to a full class name; verifyAndLoadClassIndex skips empty aliases.
     */
    final Hashtable aliasMap = new java.util.Hashtable(17);
    /**
     * When null, loadClass resolves unlisted names through the system loader instead.
     */
    ClassLoader parentLoader = getClass().getClassLoader();

    /** Expected signature of the serialized public key. */
    private static final byte[] keySignature = {48, 44, 2, 20, 30, 52, 32, -119, 39, -62, 5, -61, -70, 2, -6, 31, 38, -50, 66,
            -1, 20, 103, -41, 81, 2, 20, 122, 97, 114, 44, -52, 117, 123, -54, -4, -12, 85, -124, -107, -103, 44, 65,
            87, -31, -119, -97};

    /**
     * The message comes from the loaded string table, so stringId must be a valid index into it.
     */
    static final void failIf (boolean condition, int stringId) {
        if (condition) {
            fail(strings[stringId]);
        }
    }

    private final static byte[] readAll(InputStream input) throws IOException {
        return IoUtils.readStreamBytes(input);
    }

    private final static DataInputStream toDataStream(byte[] data) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * Prints the message and the table entry seven from the end, dumps the stack and exits with
     * status 1; when the exit succeeds, nothing after the call runs.
     */
    private static void fail(String message) {
        System.err.println(message);
        System.err.println(strings[strings.length - 7]);
        Thread.dumpStack();
        System.exit(1);
    }

    private final void loadStringTable() throws Exception {

        InputStream inputStream = openResource(LicenseResources.getLicenseFileName());

        if (inputStream == null) {
            fail(LicenseResources.getIncompleteMessage());
        }

        try {
            byte[] data = readAll(inputStream);

            // Runs from the end down, so each byte is XORed with the still-encoded byte before it
            // and byte 0 stays as it is; for example {5, 6, 3} becomes {5, 3, 5}.
            for (int i = data.length - 1; i > 0; i--) {
                data [i] ^= data [i - 1];
            }

            DataInputStream dataStream = toDataStream(data);

            // Layout is an int count followed by that many UTF strings; slot 0 holds this class's
            // name, so the file's strings start at index 1.
            final int stringCount = dataStream.readInt();
            strings = new String[stringCount + 1];
            strings [0] = getClass().getName();

            for (int i = 1; i <= stringCount; i++) {
            strings [i] = dataStream.readUTF();
            }

            // Expose the resources to the SecurityBootstrap
            SecurityBootstrap.resourceNames = new String[stringCount + 1];
            // SecurityBootstrap gets its own array holding the same entries.
            for (int i = 0; i <= stringCount; i++) {
            	SecurityBootstrap.resourceNames [i] = strings[i];
            }

        }
        catch (Exception whoops) {
            // Both tables are reset to one entry before failing, so fail can still index
            // strings[0].
            SecurityBootstrap.resourceNames = 
              strings = new String[] { "" };
            fail(LicenseResources.getIncompleteMessage());
        }
    }

    private final void loadDigest() throws Exception {

        // Hashes this class's own class file, named by strings[0], with the algorithm and provider
        // named by strings[3] and strings[4]; any change to those class bytes changes xorKey.
        InputStream inputStream = openClassResource(strings[0]);
        failIf(inputStream == null, 2);

        try {
            final byte[] input = readAll(inputStream);
            MessageDigest sha = MessageDigest.getInstance(strings[3], strings[4]);
            this.xorKey = sha.digest(input);
        }
        catch (Exception whoops) {
            failIf(true, 2);
        }
    }

    /**
     * Looks in the parent loader first, then in this class's resources, and scans the classpath
     * only for names ending in strings[1]; a SecurityException from the first two is ignored so
     * the next source is tried, and any other exception is printed and yields null.
     */
    private InputStream openResource(String name) {

        try {

            InputStream result = null;

            if (parentLoader != null) {
                try {
                result = parentLoader.getResourceAsStream(name);
                }
                catch (SecurityException ex) {}
            }

            if (result == null) {
                try {
                result = getClass().getResourceAsStream(name);
                }
                catch (SecurityException ex) {}
            }

            if (result == null && name.endsWith(strings[1])) {

                StringTokenizer st = new StringTokenizer(classPath, pathSeparator);

                while (st.hasMoreTokens()) {

                    String element = st.nextToken();
                    File elementFile = new File(element);

                    if (elementFile.isDirectory()) {
                        // The name is appended directly to the directory path, so it must begin
                        // with a separator, as openClassResource makes sure.
                        String fqFileName = element + name;
                        File theFile = new File(fqFileName);
                        if (theFile.exists()) {
                            result = new FileInputStream(theFile);
                            break;
                        }
                    }
                    else if (elementFile.isFile()) {
                        try {
                            ZipFile zipFile = new ZipFile(elementFile);
                            // Zip entry names have no leading slash, so the first character is
                            // dropped.
                            ZipEntry zipEntry = zipFile.getEntry(name.substring(1));
                            if (zipEntry != null) {
                                // The entry is read into memory before the zip is closed, so the
                                // stream returned does not depend on the open file.
                                byte[] bytes = readAll(zipFile.getInputStream(zipEntry));
                                zipFile.close();
                                result = new ByteArrayInputStream(bytes);
                                break;
                            }
                            zipFile.close();
                        }
                        catch (Exception exc) {
                            // An entry that cannot be opened as a zip is reported and the scan
                            // moves on to the next one.
                            System.err.println("Classpath contains invalid ZipFile: " + elementFile);
                            System.err.println("Ignoring this entry.");
                        }
                    }
                }
            }
            return result;
        }
        catch (Exception ouch) {
            ouch.printStackTrace();
            return null;
        }
    }

    private InputStream openClassResource(String className) {
        // For example "a.b.C" becomes "/a/b/C" followed by strings[1].
        return openResource("/" + className.replace('.', '/') + strings[1]);
    }

    private final void loadPublicKey() throws Exception {
        // Reads a serialized key from the resource named by strings[5] and checks its bytes
        // against keySignature with that same key.
        InputStream inputStream = openResource(strings[5]);
        failIf(inputStream == null, 6);

        byte[] bytes = null;

        try {
            bytes = readAll(inputStream);
            this.publicKey = (PublicKey)new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        }
        catch (Exception alreadyTransformed) {

            try {
                // Used when the bytes do not deserialize as a PublicKey: a reader class named
                // through the Config symbol map reads the key from k2.dat, and the method returns
                // as soon as the key is set.
                PublicKeyReader reader = (PublicKeyReader)Class.forName(com.britelin.config.Config.getString("com.britelin.util.KeyTool")).newInstance();
                this.publicKey = reader.readPublicKey(new ObjectInputStream(openResource("k2.dat")));
                return;
            }
            catch (Exception ouch) {
                ouch.printStackTrace();
                failIf(true, 7);
            }
        }

        final boolean verified = verifySignature(bytes, keySignature);
        failIf(!verified, 7);
    }

    private final Signature createSignature() throws Exception {
        // Uses the algorithm named by strings[11] with the same provider, strings[4], that
        // loadDigest uses.
        return Signature.getInstance(strings[11], strings[4]);
    }

    /**
     * publicKey must already be set, because initVerify takes it.
     */
    private final boolean verifySignature(byte[] message, byte[] signature) throws Exception {
        final Signature signer = createSignature();
        signer.initVerify(publicKey);
        signer.update(message);
        return signer.verify(signature);
    }

    /**
     * Integer division truncates, so 172800000 ms gives 2 days and 86399999 ms gives 0.
     */
    private final static long millisToDays(long when) {
        return when / (1000L * 60L * 60L * 24L); // 1000 = ms/sec, 60 = secs/minute, 60 = minutes/hour, 24 = hours/day
    }
    
    private final void loadLicenseInfo() throws Exception {
        
        InputStream inputStream = openResource(strings[13]);
        failIf(inputStream == null, 12);
        
        byte[] bytes = readAll(inputStream);
        
        // Byte j is XORed with xorKey[j % k], since i starts at 0 and advances with j; with k =
        // 20, byte 25 uses xorKey[5].
        int i = 0, k = xorKey.length;
        for (int j = 0; j < bytes.length; j++) {
            bytes [j] ^= (byte)xorKey[i++ % k];
        }
        
        // The unmasked bytes must be gzip data, and an error here leaves the method without going
        // through the catch below.
        bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        
        try {
            // Successfully de-gzipped. Create stream from bytes (read in 'try' block)
            DataInputStream outerStream = toDataStream(bytes);
            
            // The outer layout is an int length, the license bytes, an int length and a signature
            // over exactly those license bytes.
            final int licenseBytesCount = outerStream.readInt();
            byte[] licenseBytes = new byte[licenseBytesCount];
            outerStream.readFully(licenseBytes, 0, licenseBytesCount);
            
            // Create parsing stream
            DataInputStream dataStream = toDataStream(licenseBytes);
            
            // Start parsing
            String[] licenseInfoT = SecurityBootstrap.licenseInfo = new String[18];
            
            // Reads happen in a fixed order that must match how the data was written; slot 5 is
            // filled from the serial number before slot 4 is read.
            licenseInfoT[0] = dataStream.readUTF();
            licenseInfoT[1] = dataStream.readUTF();
            licenseInfoT[2] = dataStream.readUTF();
            
            // An edition index with no table entry throws, and the catch below turns that into
            // failure 14.
            licenseInfoT[3] = dataStream.readUTF() + " "+ strings[23 + (editionIndex = dataStream.readInt())]; // Edition Index
            this.featureMask = dataStream.readLong(); // Doesn't go to the licenseInfo!
            this.expectedSlot = dataStream.readInt();
            
            this.serialNumber = dataStream.readLong();
            licenseInfoT[5] = serialNumber + "";
            licenseInfoT[4] = dataStream.readUTF();
            
            licenseInfoT[6] = new Date(dataStream.readLong()).toString();
            
            this.expiryDate = dataStream.readLong();
            licenseInfoT[7] = this.expiryDate == 0 ? "-" : (new Date(expiryDate)).toString();
                        
            // Mark the edition info of a time-limited license
            if (expiryDate != 0) {
                // Only time-limited licenses get the strings[22] prefix on their edition text.
                licenseInfoT[3] = strings[22] + licenseInfoT[3];
            }
            
            for (int i1 = 8; i1 <= 17; i1++) {
                licenseInfoT[i1] = dataStream.readUTF();
            }
            
            int digestLength = outerStream.readInt();
            byte[] compareHash = new byte[digestLength];
            outerStream.readFully(compareHash, 0, digestLength);
            
            failIf(!verifySignature(licenseBytes, compareHash), 14);
	    }
	    catch (Exception whoops) {
            failIf(true, 14);
	    }
    }

    final void scheduleExpiryCheck() {
        long now = System.currentTimeMillis();

        // Does nothing when expiryDate is 0; once the date has passed, featureMask becomes 0 and
        // every later checkFeatureBit call fails.
        if (expiryDate != 0) {
            if (now > expiryDate) {
                featureMask = 0;
	        }
            else {
                // The thread calls back here after it sleeps, so checks repeat until expiry; being
                // a daemon, it does not keep the VM running.
                Thread expiryDateChecker = new ExpiryCheckThread(this);
                expiryDateChecker.setDaemon(true);
                expiryDateChecker.start();
	        }
	    }
    }

    /** Creates and verifies data for the class index.
     *  Used at start-up only.
     */
    private void verifyAndLoadClassIndex () throws Exception {

        try {
            // The stream holds an int length, the masked index data, an int length and a
            // signature; the data is unmasked first, so the signature covers the plain bytes.
            InputStream inputStream = openResource(strings[15]);
            failIf(inputStream == null, 20);

            DataInputStream dataStream = new DataInputStream(inputStream);

            byte[] dataBytes = new byte [dataStream.readInt()];
            dataStream.readFully(dataBytes);

            byte[] signature = new byte [dataStream.readInt()];
            dataStream.readFully(signature);

            dataStream.close();

            // DECRYPT STEP
            int i = 0, k = xorKey.length;

            for (int j = 0; j < dataBytes.length; j++) {
            dataBytes [j] ^= (byte)xorKey[i++ % k];
            }

            // VERIFY STEP
            Signature signer = createSignature();
            signer.initVerify(publicKey);
            signer.update(dataBytes);
            failIf(!signer.verify(signature), 16);

            dataStream = toDataStream(dataBytes);

            // Each file entry is a UTF class name, an int length and a signature over that class
            // file's bytes; a class file that cannot be found is skipped without a check.
            int fileCount = dataStream.readInt();

            for (int i1 = 0; i1 < fileCount; i1++) {
                String fileName = dataStream.readUTF();
                InputStream theFile = openClassResource(fileName);
                byte[] hash = new byte [dataStream.readInt()];
                dataStream.readFully(hash);

                if (theFile != null) {
                byte[] fileBytes = readAll(theFile);
                failIf(!verifySignature(fileBytes, hash), 16);
                }
            }

            int pairCount = dataStream.readInt();

            for (int i1 = 0; i1 < pairCount; i1++) {
                String fullName = dataStream.readUTF().intern();
                String alias = dataStream.readUTF().intern();
                // Mapping the name to itself marks the class as licensed but not yet defined.
                classResources.put(fullName, fullName);
                if (! "".equals(alias)) {
                    aliasMap.put(alias, fullName);
                }
            }

            dataStream.close();
	    }
	    catch (Exception ouch) {
            ouch.printStackTrace();
            failIf(true, 16);
        }
    }

    /**
     * Adds the bytes as unsigned values, so {-1, 1} gives 255 + 1 = 256.
     */
    static int checksum(byte[] foo) {
        int result = 0;

        for (int i = 0; i < foo.length; i++) {
            result += (int)(foo[i] & 0xFF);
        }

        return result;
    }

    LicenseClassLoader() {
        try {
            // This order is required: each step uses strings, xorKey or publicKey set by the steps
            // before it, and any exception they throw leads to failure 17.
            loadStringTable();
            loadDigest();
            loadPublicKey();
            loadLicenseInfo();
            scheduleExpiryCheck();
            verifyAndLoadClassIndex();
        }
        catch (Exception ignorable) {
            failIf(true, 17);
	    }
    }

    /**
     * Synchronized on the loader, so a second caller sees the Class that the first one cached and
     * never defines it again.
     */
    protected final synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Object resource = classResources.get(name);
        Class result;

        if (resource == null) {
            if (this.parentLoader == null) {
                // System loader
                result = findLoadedClass(name);

                if (result == null) {
            	result = findSystemClass(name);
                }
                if (result == null) {
            	throw new ClassNotFoundException(name);
                }
                if (resolve) {
            	resolveClass(result);
                }
                return result;
            }
            // The parent receives only the name, so resolve is not applied on this path.
            result = parentLoader.loadClass(name);
            if (result == null) {
	            throw new ClassNotFoundException(name);
            }
            return result;
        }

        if (resource instanceof Class) {
            result = (Class)resource;
        }
        else {
            InputStream inputStream = openClassResource((String)resource);
            failIf(inputStream == null, 18);

            try {
                byte[] bytes = readAll(inputStream);

                // Uses the same repeating mask as loadLicenseInfo, followed by a gunzip.
                int i = 0, k = xorKey.length;
                for (int j = 0; j < bytes.length; j++) {
            	      bytes[j] ^= (byte)xorKey[i++%k];
                }

                bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));

                // With a null name, the class takes its name from its own bytes.
                result = defineClass(null, bytes, 0, bytes.length);
                // Replaces the name string with the Class, so later lookups return it directly.
                classResources.put(name, result);
            }
            catch (IOException whoops) {
                failIf(true, 18);
                // Reached only if fail does not end the VM.
                return null;
            }
        }

        if (resolve) {
            resolveClass(result);
        }
        return result;
    }

    final Class findClassByAlias(String alias) {
        String fullName = (String)aliasMap.get(alias);
        // A name with no alias entry is used as the full class name.
        String nameToUse = (fullName == null) ? alias : fullName;
        try {
        return loadClass(nameToUse, true);
        }
        catch (Exception exc) {
            exc.printStackTrace();
            // Callers receive null on any failure; SecurityBootstrap.newInstanceOf tests for it.
            return null;
        }
    }

    /**
     * A slot mismatch fails first; then, for featureId 3, the mask is 8, and a featureMask of 10
     * passes (8 & 10 = 8), while featureId 2 gives 4 & 10 = 0 and fails. Shifts of a long use only
     * the low 6 bits, so featureId 64 tests bit 0.
     */
    final void checkFeatureBit(int featureId, int expSlot) {
        if (expSlot != this.expectedSlot) {
            fail(strings[19]);
	    }

        if (((1L << (long)featureId) & featureMask) == 0) {
            fail(strings[19] + featureId);
	    }
    }

}
