package com.britelin.util.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;

import org.xml.sax.InputSource;

/***
 * Static methods for dealing with IO streams (files, sockets, etc.).
 * Most methods do not catch 
 * {@link IOException IOException}, so it has to be declared or re-thrown. 
 */
public class IoUtils {

    /**
     * Only static methods; the private constructor keeps the class from being instantiated.
     */
    private IoUtils() { }
    
    /***
     * Gets a new input stream from the supplied argument. If
     * the argument is already a stream, it is returned.
     * @param source an input stream, file, url or byte[]
     * @return a new stream from the supplied source.
     * @throws IOException on any error
     */
    public static InputStream toInputStream(Object source) throws IOException {
        
        // An InputStream is returned as-is, not wrapped, so closing the result also closes the
        // caller's stream.
        if (source instanceof InputStream) 
            return (InputStream)source;
            
        if (source instanceof File) 
            return new FileInputStream((File)source);
        
        if (source instanceof URL) 
            return ((URL)source).openStream();
        
        if (source instanceof byte[])
            return new ByteArrayInputStream((byte[]) source);
        
        if (source instanceof String)  
            // the string itself is the content, encoded with the platform default
            return new ByteArrayInputStream(source.toString().getBytes()); 
        
        // The byte stream wins over the system id. An InputSource with only a character stream, or
        // with none of these, falls through to the IOException below.
        if (source instanceof InputSource) {
            InputSource isrc = (InputSource)source;
            if (isrc.getByteStream() != null) 
                return isrc.getByteStream();
            if (isrc.getSystemId() != null) 
                return new java.net.URL(isrc.getSystemId()).openStream();
        }
        
        // Also reached for a null source, since instanceof is false for null.
        throw new IOException("Invalid source type");
    }
    
    /***
     * Converts source to a new reader.
     * @param source one of 
     *        Reader, InputSource, and InputStream, URL, File, byte[] and String
     * @return a new reader from the supplied source
     * @throws IOException on any error
     */
    public static Reader toReader(Object source) throws IOException {
        
        // Reader and String are handled before toInputStream so text is read as characters and is
        // never re-encoded with the platform default.
        if (source instanceof Reader)
            return (Reader) source;
        
        if (source instanceof String)
            return new StringReader((String) source);
        
        if (source instanceof InputSource) {
            InputSource in = (InputSource) source;
            // A character stream wins over any declared encoding.
            if (in.getCharacterStream() != null) 
                return in.getCharacterStream();
            String enc = in.getEncoding();
            // With no declared encoding, the bytes are decoded with the platform default charset.
            if (enc == null) {
                if (in.getByteStream() != null) 
                    return new InputStreamReader(in.getByteStream());
                if (in.getSystemId() != null) 
                    return new InputStreamReader(
                            new java.net.URL(in.getSystemId()).openStream());
            }
            else {
                // Maps names such as "EUC-CN" to the Java name that InputStreamReader accepts.
                String canonical = EncodingMap.toCanonicalEncoding(enc);
                if (canonical == null)
                    throw new UnsupportedEncodingException(enc);
                enc = canonical;
                if (in.getByteStream() != null) 
                    return new InputStreamReader(in.getByteStream(), enc);
                if (in.getSystemId() != null) 
                    return new InputStreamReader(
                            new java.net.URL(in.getSystemId()).openStream(), enc);
            }
        }
        
        // InputStream, URL, File, byte[]
        return new InputStreamReader(toInputStream(source));
    }
    
    /***
     * Converts source to a new reader.
     * @param source one of 
     *        Reader, InputSource, and InputStream, URL, File, byte[] and String
     * @param encoding a valid (canonical) java encoding name
     * @return a new reader from the supplied source
     * @throws IOException on any error
     */
    public static Reader toEncodedReader(Object source, String encoding) 
    throws IOException {
        
        // The encoding is used only for byte sources; a Reader or String is returned without it.
        if (source instanceof Reader)
            return (Reader) source;
        
        if (source instanceof String)
            return new StringReader((String) source);
        
        return new InputStreamReader(toInputStream(source), encoding);
    }
    
    /***
     * Reads all characters from the source.
     * @param source an input stream, file, url, reader, string or byte[]
     * @return a new string read from the source
     */
    public static String readText(Object source) throws IOException {
        Reader r = toReader(source);
        StringBuffer sb = new StringBuffer();
        // Reads in chunks of 16000 chars until read returns -1.
        char[] chars = new char[16000];
        try {
            for (int n; (n = r.read(chars)) > 0; ) 
                sb.append(chars, 0, n);
        } finally {
            r.close();
        }
        return sb.toString();
    }
    
    /***
     * Reads all characters from the source, using the supplied encoding.
     * @param source an input stream, file, url, reader, string or byte[]
     * @param encoding a valid (canonical) java encoding name
     * @return a new string read from the source
     */
    public static String readTextEncoded(Object source, String encoding) 
    throws IOException {
        // For a Reader or String source, the encoding argument has no effect.
        return readText(toEncodedReader(source, encoding));
    }
    
    /***
     * Reads all bytes from the source.
     * @param source one of InputStream, URL, File, byte[] and String
     * @return a new byte array from the source
     */
    public static byte[] readBytes(Object source) throws IOException {
        // readStreamBytes closes the stream, including one the caller passed in.
        return readStreamBytes(toInputStream(source));
    }
    
    /***
     * Reads all bytes from the source.
     * @param in an input stream (closed on return)
     * @return a new byte array from the source
     */
    public static byte[] readStreamBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[64*1024];
        // Uses >= 0 so a zero-length read continues the loop; only -1 ends it.
        try {
            for (int n; (n = in.read(bytes)) >= 0; ) 
                out.write(bytes, 0, n);
        } finally {
            // Closed after end of data is reached, or when reading fails.
            in.close();
        }
        return out.toByteArray();
    }
    
    /***
     * Writes text to a file
     * @param file the file to write to
     * @param s the contents
     */
    public static void writeText(File file, String s) throws IOException {
        // FileWriter uses the platform default encoding and overwrites any existing file.
        Writer w = new FileWriter(file.getAbsolutePath());
        try {
            w.write(s);
        } finally {
            w.close();
        }
    }

    /***
     * Writes bytes to a file
     * @param file the file to write to
     * @param bytes the contents
     */
    public static void writeBytes(File file, byte[] bytes) throws IOException {
        OutputStream out = new FileOutputStream(file.getAbsolutePath());
        out.write(bytes);
        out.close();
    }
    
    /***
     * Writes an object to a file
     * @param file the file to write to
     * @param obj the object (must support Serializable)
     */
    public static void writeObject(File file, Object obj) throws IOException {
        // writeObject throws NotSerializableException if obj, or anything it references, is not
        // Serializable.
        ObjectOutputStream out =
                new ObjectOutputStream(
                        new FileOutputStream(file.getAbsolutePath()));
        out.writeObject(obj);
        out.close();
    }
    
    /***
     * Writes text to a file
     * @param file the file to write to
     * @param s the string to write
     * @param encoding a valid (canonical) java encoding name
     */
    public static void writeTextEncoded(File file, String s, String encoding) 
    throws IOException {
        Writer w = new OutputStreamWriter(
                    new FileOutputStream(file.getAbsolutePath()), encoding);
        w.write(s);
        w.close();
    }
    
    /***
     * Gets the canonical path of a given path.
     * On an IOException this method retries a little over 100 times
     * before falling back to the absolute path.
     * @param path relative or absolute path
     * @return the canonical path
     */
    public static String canonicalPathOf(String path) {
        return canonicalPath(new File(path));
    }

    /***
     * Gets the canonical path of a given file.
     * On an IOException this method retries a little over 100 times,
     * pausing 10 ms between attempts, before falling back to the
     * absolute path.
     * @param file a File object
     * @return the canonical path
     */
    public static String canonicalPath(File file) {
        // retries++ tests the old value, so getCanonicalPath is tried 102 times with 101 sleeps of
        // 10 ms, about one second, before the fallback.
        int retries = 0;
        while (true)
            try {
                return file.getCanonicalPath();
            }
            catch (IOException ioex) { 
                if (retries++ > 100)
                    return file.getAbsolutePath();
                // An interrupt is swallowed and the retry loop continues.
                try { Thread.sleep(10); } catch (Exception ex) { }
            }
    }
    
    /***
     * Gets the canonical path of a given path.
     * Falls back to the absolute path if the canonical one cannot be found.
     * @param path relative or absolute file path
     * @return a File object for the canonical path
     */
    public static File canonicalFileNamed(String path) {
        return new File(canonicalPath(new File(path)));
    }
    
    /***
     * Gets the canonical path of a given file.
     * Falls back to the absolute path if the canonical one cannot be found.
     * @param file a File instance
     * @return a File object for the canonical path
     */
    public static File canonicalFile(File file) {
        return new File(canonicalPath(file));
    }
    
    /***
     * Copies a disk file. Returns true on success.
     * @param from source file name
     * @param to destination file name
     * @return true on success
     */
    public static boolean copyFile(File from, File to) {
        // Any failure, such as a missing source or an unwritable destination, yields false. The
        // destination may already be created or partly written.
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte buffer[] = new byte[128*1024];
            for (int n; (n = in.read(buffer)) >= 0; ) 
                out.write(buffer, 0, n);
            in.close();
            out.close();
            return true;
        } 
        catch (Exception ex) {
            // on error both files are closed
            try { in.close(); } catch (Exception e) {}
            try { out.close(); } catch (Exception e) {}
        }
        return false;
    }
    
    /***
     * Writes all bytes from the <code>src</code> stream into the 
     * <code>dest</code> stream. Closes the source always.
     * @param src the source stream
     * @param dest the destination stream
     * @param bufferSize the internal buffer size (at least 1024)
     * @param closeDest to close dest stream or not
     */
    public static void pipe(
            InputStream src, OutputStream dest, 
            int bufferSize, boolean closeDest) {
        try {
            // Smaller sizes are raised; 512 becomes 1024.
            if (bufferSize < 1024) bufferSize = 1024;
            byte[] bytes = new byte[bufferSize];
            for (int k = src.read(bytes); k >= 0; k = src.read(bytes)) 
                dest.write(bytes, 0, k);
            src.close();
            if (closeDest) dest.close();
        }
        catch (IOException ioe) {
            // Errors are printed and swallowed, so the caller sees a normal return.
            ioe.printStackTrace();
            try { src.close(); } catch (IOException e) {}
        }
    }
    
    /***
     * Pipes all bytes from the <code>src</code> stream into the 
     * <code>dest</code> stream, in a separate background thread.
     * Does not close streams.
     * @param src the source stream
     * @param dest the destination stream
     * @param flushEachByte call <code>dest.flush</code> after each byte
     * @return the <code>Thread</code> object
     */
    public static Thread pipeInBackground( 
            final InputStream src, final OutputStream dest, 
            final boolean flushEachByte) { 
        Thread runner = new Thread() { 
            public void run() {
                try {
                    // Copies one byte at a time. The thread ends at end of src or silently on the
                    // first IOException.
                    for (int b = src.read(); b >= 0; b = src.read()) { 
                        dest.write(b); 
                        if (flushEachByte) dest.flush();
                    }
                } catch (IOException ignore) { }
            }
        };
        // Started before it is returned; the caller can join it to wait for end of src.
        runner.start();
        return runner;
    }
    
    /***
     * Creates a new file (deleted on exit). Returns null if the file already exists.
     */
    public static File createFileOnExit(String fileName) throws IOException {
        File f = new File(fileName);
        // createNewFile is atomic. A file that already exists is returned as null and never
        // scheduled for deletion.
        if (!f.createNewFile()) return null;
        f.deleteOnExit();
        return f;
    }
    
} // IoUtils
