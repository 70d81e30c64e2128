package com.britelin.util.io;

import com.britelin.util.Executable;
import com.britelin.util.Executor;
import com.britelin.util.Future;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reader that fills one half of a 16K-char buffer on a pool thread while the caller reads the
 * other half. The halves swap once both sides are done.
 */
public class FastBufferedReader extends Reader implements Executable {
    final char[] buffer;
    final int halfSize, bufferSize;
    int readPos, readLimit;
    int writePos, writeLimit;
    IOException ioException;
    boolean closed;
    boolean swapRequested;
    boolean eof;
    final Reader source;

    public FastBufferedReader(Reader source) {
	this.source = source;
	bufferSize = 16*1024;
	buffer = new char[bufferSize];
	readPos = readLimit = bufferSize; // mark as requiring buffer initialized by swapBuffers()
	// The filler starts on the lower half, chars 0 to 8191.
	writeLimit = halfSize = buffer.length>>1;
	Executor.Pool.execute(this);
    }

    public synchronized void close() throws IOException {
	// Wakes both the filler and any waiting reader, and later awaitData calls throw.
	if(!closed) {
	    closed = true;
	    notifyAll();
	    source.close();
	}
    }
    protected void finalize() throws Throwable {
	close();
    }
    /**
     * Buffer filler.
     */
    public void execute(Future future) {
	for(;;) {
	    // check need for swap
	    if(writePos == writeLimit)
		swapBuffers();
	    synchronized (this) {
		// If the half is still full here, no swap took place, as after close, and the filler
		// stops.
		if(writePos == writeLimit || closed)
		    break;
		try {
		    int len = source.read(buffer, writePos, writeLimit-writePos);
		    if(len >= 0)
			writePos += len;
		    else {
			eof = true;
			notify();
			break;
		    }
		} catch (IOException e) {
		    ioException = e;
		    notify();
		    break;
		}
	    }
	}
	future.setFinished();
    }
    /**
     * Hand over full buffer to reader.
     */
    final synchronized void swapBuffers() {
	if(closed)
	    return;
	if(swapRequested) {
	    swapRequested = false;
	    // (re-)initialize buffers
	    if(writeLimit == bufferSize) {
		writePos = 0;
		writeLimit = halfSize;
		readPos = halfSize;
		readLimit = bufferSize;
	    } else {
		writePos = halfSize;
		writeLimit = bufferSize;
		readPos = 0;
		readLimit = halfSize;
	    }
	    notify(); // data available
	    swapRequested = false;
	} else {
	    swapRequested = true;
	    try {
		wait(); // until data is required
	    } catch (InterruptedException e) {/* ignore */}
	}
    }
    /**
     * Wait for data; at the end of input the read range stays empty.
     */
    final synchronized void awaitData() throws IOException {
      while(readPos == readLimit) {
	if(closed)
	    throw new IOException("Reader Closed!");
	if(ioException != null) {
	    throw ioException;
	}
	// After the end only this reader can have asked for a swap, so the partial half is handed
	// over below instead.
	if(swapRequested && !eof) {
	    swapRequested = false;
	    if(readLimit == bufferSize) {
		readPos = 0;
		readLimit = halfSize;
		writePos = halfSize;
		writeLimit = bufferSize;
	    } else {
		readPos = halfSize;
		readLimit = bufferSize;
		writePos = 0;
		writeLimit = halfSize;
	    }
	    notify(); // we now have space for input data
	} else if(eof) {
	    // After this, later calls see writePos == writeLimit and leave the ranges alone, so
	    // further reads return -1.
	    if(writePos < writeLimit) {
		// hand the partly filled buffer over to the reader
		if(writeLimit == bufferSize)
		    readPos = halfSize;
		else
		    readPos = 0;
		readLimit = writePos;
		writePos = writeLimit; // make buffer full instead of incomplete
	    }
	    return;
	} else {
	    swapRequested = true;
	    try {
		wait(); // until data is ready
	    } catch (InterruptedException e) {/* ignore */}
	}
      }
    }
    public final int read() throws IOException {
	if(readPos == readLimit) {
	    awaitData();
	    if(readPos == readLimit)
		return -1;
	}
	return buffer[readPos++];
    }
    public final int read(char[] cbuf, int off, int len) throws IOException {
	if(readPos == readLimit) {
	    awaitData();
	    if(readPos == readLimit)
		return -1;
	}
	// Returns at most what remains in the current half, so it may deliver fewer than len chars.
	len = Math.min(len, readLimit - readPos);
	System.arraycopy(buffer, readPos, cbuf, off, len);
	readPos += len;
	return len;
    }


    /**
     * Reads all files of a directory and prints the number of read calls.
     * @param args
     * @throws Exception
     */
    static public void main(String[] args) throws Exception {
	File[] in = new File("D:\\data\\CSV-Logfiles").listFiles();
	char[] buf = new char[32*1024];
	int len, hash=0;
	for(int i = 0; i < in.length; i++) {
	    FastBufferedReader br = new FastBufferedReader(new InputStreamReader(new FileInputStream(in[i])));
	    while((len = br.read(buf)) >= 0)
		hash++;
	    br.close();
	}
	System.out.println(hash);
    }
}
