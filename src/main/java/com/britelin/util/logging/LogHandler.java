package com.britelin.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/***
 * An abstract handler for a log record. Subclasses can implement
 * the desired data destination (ex. screen, file, database) for
 * the logging information. Concequent log records are given 
 * different identifiers. 
 * More than one log handler is useful for example in loggers
 * hierarchies: a handler for each subsystem logger can be assigned 
 * to the same file output. 
 */
public abstract class LogHandler {

	private boolean showDate;
    private boolean showStackTrace;
    private boolean showLogId;
    private boolean syncAlways;
    
    /**
     * Indexed by level constant, OFF = 0 to DEBUG = 5. Any other level makes formatRecord throw
     * ArrayIndexOutOfBoundsException.
     */
    static final String[] LEVEL_NAMES = { "OFF", "FATAL", "ERROR", "WARNING", "INFO", "DEBUG" };

	/**
	 * Shared by all handlers. SimpleDateFormat keeps state while formatting, so format calls must
	 * not overlap.
	 */
	static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.S");
	
    /**
     * Output this log record. <code>detail</code> is either a String message, or
     * a Throwable.
     * @param id the record's id
     * @param category the logger's name
     * @param level tha log level
     * @param args additional handler-specific arguments
     * @param message the text message describing this record; may be null
     * @param detail an object with additional info; may be null
     */
	public abstract void log(long id, String category, int level, Object args, String message, Object detail);

	/**
     * If true, the date information will be shown in the record header. 
     */
    public final boolean isShowingDate() { 
        return showDate; 
    }

    /**
     * Sets whether the date printing should be applied to the logger output.
     */
    public final void setShowingDate(boolean showDate) {
        this.showDate = showDate;
    }

    /**
     * If true, the log handler will print the stack trace of
     * any exceptions passed to the logger.
     */
	public final boolean isShowingStackTrace() { 
	    return showStackTrace; 
	}

	/**
	 * Sets whether to print the stack trace from thrown exceptions. A thrown 
	 * exception is passed to the handler if and only if it is passed as the 
	 * <code>detail</code> argument to a logging method.  
	 */
	public final void setShowingStackTrace(boolean showStackTrace) { 
	    this.showStackTrace = showStackTrace; 
	}

	/**
	 * If true, the log handler will show the log record identifier
	 */
	public final boolean isShowingLogId() {
	    return showLogId;
	}

    /**
     * Sets whether to print the log record identifier. If true, each log
     * record is prepended with the record's sequence number.
     */
	public final void setShowingLogId(boolean showLogId) {
	    this.showLogId = showLogId;
	}
	
    /**
     * If true, the log handler will synchronize the output device
     * after each print.
     */
    public final boolean isSyncAlways() {
        return syncAlways;
    }

    /**
     * Synchronizes the output device if supported. Note, not all 
     * handlers support or implement this feature. 
     */
    public final void setSyncAlways(boolean syncAlways) {
        this.syncAlways = syncAlways;
    }

    /**
	 * Builds a formatted log message.
	 * @return the message
	 */
	protected final String formatRecord(long seq, String categ, int level, Object args, String msg, Object detail) {
		StringWriter txt = new StringWriter();
		
		// With ids shown, record 7 at INFO starts "7\nINFO app.db <date>\n". Without ids, the
		// record starts with a bare newline.
		if (isShowingLogId()) txt.write(String.valueOf(seq));
		txt.write('\n');
		txt.write(LEVEL_NAMES[level]);
		txt.write(' ');
		// The root logger's category is "", which leaves only the level name and a space.
		txt.write(categ);
		
        if (isShowingDate()) { 
            txt.write(' ');  
            txt.write(DATE_FORMAT.format(new Date()));
        }
		
		txt.write('\n');

		// args are written with toString, followed by ": ", ahead of the message.
		if (args != null) {
			txt.write(args.toString());
			txt.write(": ");
		}

		if (msg != null) txt.write(msg);

		if (detail != null) {
			txt.write('\n');
			// With stack traces off, a Throwable is written with String.valueOf, giving only its
			// toString line.
			if (detail instanceof Throwable && isShowingStackTrace())
				((Throwable)detail).printStackTrace(new PrintWriter(txt));
			else
				txt.write(String.valueOf(detail));
		}
		
		// Every record ends with a newline.
		txt.write('\n');
		return txt.toString();
	}

} // LogHandler
