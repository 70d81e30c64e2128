package com.britelin.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/***
 * A log handler that write to file. It synchronizes the 
 * underlying output stream when desired, i.e. it forces 
 * within-the-JVM buffer data to be output. 
 */
public class LogFileHandler extends DefaultLogHandler {

    /**
     * File association.
     */
    FileOutputStream fileOut;
    
	/**
	 * Creates a new log file handler.
	 */
	public LogFileHandler(File logFile, boolean append) throws IOException {
	    // The superclass constructor has already built console writers and set the display flags.
	    // The writers are replaced here and the flags are kept.
	    fileOut = new FileOutputStream(logFile.getAbsolutePath(), append);
        // Records of every level go to the same file.
        stdout = stderr = new OutputStreamWriter(fileOut);
	}

    /**
     * Creates a new log file handler.
     */
    public LogFileHandler(File logFile, boolean append, String encoding) throws IOException {
        fileOut = new FileOutputStream(logFile.getAbsolutePath(), append);
        stdout = stderr = new OutputStreamWriter(fileOut, encoding);
    }
    
    protected void sync() throws IOException {
        // Forces data held by the operating system out to the device. It runs only when syncAlways
        // is set, after the writer is flushed.
        fileOut.getFD().sync();
    }

} // LogFileHandler
