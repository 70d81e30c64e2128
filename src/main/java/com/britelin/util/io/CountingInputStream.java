package com.britelin.util.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/***
 * An input stream which counts how many bytes where read. The file
 * constructors use a built-in BufferedInputStream.
 */
public class CountingInputStream extends InputStream {

	// input stream to read from
	InputStream source;
	
	long count;
	
	/***
	 * Creates a new counting stream, with default buffer 65536.
	 * @param file source file; must exist
	 */
	public CountingInputStream(File file) throws IOException {
	    // 64*1024 = 65536 bytes.
	    this(file, 64*1024);
	}
	
	/***
	 * Creates a new counting stream with given buffer size.
	 * @param file source file; must exist
	 * @param bufferSize internal buffer size
	 */
	public CountingInputStream(File file, int bufferSize) 
	throws IOException {
	    // The buffer sits below the counter, so count reflects bytes handed to the caller, not
	    // bytes fetched from the file.
	    this(new BufferedInputStream(new FileInputStream(file.getAbsolutePath()), bufferSize));
	}
	
	/***
	 * Creates a new wrapped counting stream.
	 * @param in underlying stream
	 */
	public CountingInputStream(InputStream in) {
		// This stream owns source: close() closes it.
		source = in;
		count = 0L;
	}
	
	/***
	 * Gets the total number of bytes read from this stream.
	 */
	public long getCount() { return count; }
	
	public int available() throws IOException {
		return source.available();
	}
	
	public void close() throws IOException {
		source.close();
	}

	public int read() throws IOException {
        int c = source.read();
        // The end of input and a failed read count nothing.
        if (c >= 0) ++count;
        return c;
	}
	
    public synchronized int read(byte[] b) throws IOException {
        // Delegates so the bytes are counted only once, in the three-argument read.
        return read(b, 0, b.length);
    }
    
    public synchronized int read(byte[] b, int off, int len) 
    throws IOException {
        int n = source.read(b, off, len);
        if (n > 0) count += n;
        return n;
    }

    public synchronized long skip(long n) throws IOException {
        // Adds the bytes actually skipped, which may be fewer than n.
        long x = source.skip(n);
        count += x;
        return x;
    }
    
} // CountingInputStream
