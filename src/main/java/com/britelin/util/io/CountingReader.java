package com.britelin.util.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/***
 * A reader which counts how many bytes where read from 
 * the underlying stream.
 */
public class CountingReader extends FilterReader {

    long count;
    
    // delegate constructor
    public CountingReader(Reader in) {
        super(in);
    }
    
    /***
     * Gets the total number of bytes read from this stream,
     * counting two bytes per character.
     */
    public long getCount() { 
        // Counts characters and doubles them: 10 characters read report 20, whatever the actual
        // encoding.
        return 2*count; 
    }
    
    public int read() throws IOException {
        int c = in.read();
        // The end of input and a failed read count nothing.
        if (c >= 0) ++count;
        return c;
    }
    
    public synchronized int read(char[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    public synchronized int read(char[] b, int off, int len) 
    throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) count += n;
        return n;
    }
    
} // CountingReader
