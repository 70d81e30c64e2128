package com.britelin.util.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/***
 * An output stream which counts how many bytes were written. 
 */
public class CountingOutputStream extends OutputStream {

	long count;
	
	OutputStream out;
	
	/***
	 * Creates a new wrapped counting stream.
	 * @param out the underlying stream
	 */
	public CountingOutputStream(OutputStream out) {
		this.out = out;
	}
	
	/***
	 * Creates a new counting stream writting to a file.
	 * @param file the destination file (will be overwritten)
	 * @throws IOException on error opening file
	 */
	public CountingOutputStream(File file) throws IOException { 
		// The 128 KiB buffer sits below the counter, so count includes bytes still buffered and
		// not yet in the file.
		this(new BufferedOutputStream(new FileOutputStream(file.getAbsolutePath()), 128*1024));
	}
	
	public void write(int b) throws IOException {
	    out.write(b);
	    // Counted only after out.write returns; an exception leaves count unchanged.
	    count++;
	}

	public void write(byte[] b) throws IOException { 
		// Delegates so the bytes are counted only once, in the three-argument write.
		write(b, 0, b.length);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
	    out.write(b, off, len);
	    count += len;
	}

	public void close() throws IOException {
		out.close();
	}

	public void flush() throws IOException {
	    out.flush();
	}
	
	/***
	 * Gets the count of bytes written. 
	 */
	public long getCount() { return count; }

} // CountingOutputStream
