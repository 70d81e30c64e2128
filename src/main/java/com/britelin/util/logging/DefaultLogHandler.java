package com.britelin.util.logging;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/***
 * A log handler that prints to stdout and stderr by default.
 */
public class DefaultLogHandler extends LogHandler {
    
    /**
     * Writer for level > WARNING.
     */
    protected Writer stdout;
    
    /**
     * Writer for level WARNING and below.
     */
    protected Writer stderr;
    
    /**
     * Create a new handler which writes to the given writers. 
     * @param out the writer for logging with level higher than WARNING
     * @param err the writer for logging with level WARNING or lower
     */
	public DefaultLogHandler(Writer out, Writer err) {
	    // Defaults: date and stack traces shown, record ids hidden.
	    stdout = out;
	    stderr = err;
	    setShowingDate(true);
	    setShowingStackTrace(true);
	    setShowingLogId(false);
	}
	
	public DefaultLogHandler() {
	    this(new OutputStreamWriter(System.out), new OutputStreamWriter(System.err));
	}
	
	/**
	 * Synchronized so records written from different threads do not interleave within this
	 * handler.
	 */
	public synchronized void log(long logId, String category, int level, Object source, String text, Object detail) {
        try {
            // WARNING is 3, so INFO and DEBUG go to stdout while FATAL, ERROR and WARNING go to
            // stderr.
            Writer out = (level > Logger.WARNING)? stdout : stderr;
            out.write(formatRecord(logId, category, level, source, text, detail));
            
            // make sure message goes to console via any intermediary stream
            out.flush();
            
            // Runs after the flush, so the data has already left the writer.
            if (isSyncAlways()) 
                sync();
        }
        catch (IOException e) {
            // Write failures are printed and swallowed; logging never throws to the caller.
            e.printStackTrace();
        }
    }

	/**
	 * Does nothing here. Subclasses override this to force buffered
	 * output data to the device.
	 */
	protected void sync() throws IOException { }
	
} // DefaultLogHandler
