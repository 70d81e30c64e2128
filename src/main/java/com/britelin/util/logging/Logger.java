package com.britelin.util.logging;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;

/***
 * A simple logging facility. Each logger has a given log level and 
 * a log handler associated with. A log record of given level will 
 * be given to the log handler only if the corresponding logger has 
 * registered a level less than the record's level. For example, a 
 * level {@link #INFO} logger will always discard calls at level 
 * {@link #DEBUG} and will accept any calls at level {@link #FATAL}, 
 * {@link #ERROR}, {@link #WARNING} and {@link #INFO}. A logger with 
 * level {@link #OFF} will discard all records passed to it.<p>
 * 
 * Loggers are organized hierarchically; hierarchy is specifed by 
 * the {@link #category} string. Child loggers inherit level and 
 * handler from their parent.<p>
 * 
 * Category segments are separated by '.', example, 
 * "com.example.app.array" is <i>immediate child</i> of 
 * "com.example.app" and is <i>descendant</i> of "com" and 
 * "com.example". The root logger is at category "".
 * 
 * Below is a simple example that logges a debug message: <br>
 * 
 * <code><pre style="border:thin outset gray;background-color:#ffffff">
 * class someClass {
 * 	Logger logger = Logger.getLogger(someClass.class);
 * 	someMethod() {
 *  logger.debug(this, "my debug log", null); 
 *  // or if (logger.logDebug()) { ... expensive logging stuff ... }
 *  ...
 * 	}
 * }</pre></code>
 */
public final class Logger {
    
    /**
     * The root of all loggers.
     */
    private final static Logger ROOT = new Logger();
    
	//-- logging levels

    /** This level turns off logging. */
    public static final int OFF = 0;
    
    /** Use this level for fatal messages. */
    public static final int FATAL = 1;
    
    /** Use this level for failed operations. */
    public static final int ERROR = 2;

    /** Use this level for warning messages. */
    public static final int WARNING = 3;

    /** Use this level for information messages. */
    public static final int INFO = 4;

    /** Use this level for debugging. */
    public static final int DEBUG = 5;
    
    //-- fields --------------------------------

    /**
     * The name of the category/hierarchy. 
     */
    String category;
    
	/**
	 * The logging level.
	 */
    int level;

    /**
     * The message handler.
     */
	LogHandler handler;
	
    /**
     * Level inherited from parent. 
     */
    boolean levelInherited = true;
    
    /**
     * Handler inherited from parent. 
     */
    boolean handlerInherited = true;
    
    /**
     * Sub-categories and their associated loggers.
     */
    ArrayList children;
    
    //-- cache & hierarchy stuff --------------------------
    
    /**
     * Logger cache.
     */
    final static Hashtable /*<String(categ), Logger>*/ loggers = new Hashtable();

    /**
     * Counts all log calls.
     */
    static long sequence;
    
    //-- ctors --------------------------------------------
    
    /**
     * Create the root logger. 
     */
    private Logger() {
        // The root level and handler are explicit, not inherited.
        category = "";
        level = WARNING;
        handler = new DefaultLogHandler();
        levelInherited = false;
        handlerInherited = false;
    }

    /**
     * Creates a logger associated with this category.
     * Use <code>Logger.getLogger</code> to obtain a logger.
     */
    private Logger(String category, Logger parent) {
        this.category = category.intern();
        // Copies the parent's current level and handler. The inherited flags default to true, so
        // later changes on the parent reach this logger.
        this.level = parent.level;
        this.handler = parent.handler;
        // Registration with the parent is what lets setLevelInternal and setHandlerInternal
        // propagate here.
        parent.addChild(this);
    }

    /*** Adds a child (sub-category) to this logger: construction time only. */
    private synchronized void addChild(Logger child) {
        // Created lazily; most loggers have no children.
        if (children == null) children = new ArrayList(4);
        children.add(child);
    }
    
	//-- public editing services --------------------------
    
	/**
	 * The name of this logger. 
     * The root logger has the empty name.
	 */
	public final String getCategory() { 
		return category; 
	}
	
	/**
     * The log level. 
     * Messages from classes under this category with lower level are
     * ignored.
     */
    public final int getLogLevel() { 
    	return level; 
    }
    
    /**
     * Sets the new level for this category explicitly. Descendants that
     * inherit their level follow the change.
     */
    public final void setLogLevel(int newLevel) { 
    	// The range 0..5 matches LEVEL_NAMES.
    	if (newLevel < OFF || newLevel > DEBUG) 
    		throw new IllegalArgumentException("logLevel out of range");
    	// false marks the level as explicit, so later changes on ancestors stop at this logger.
    	setLevelInternal(newLevel, false);
    }
    
	/**
	 * Sets the level of this logger and its descendants that 
	 * have inherited their level from their parent.
	 * Loggers with levels explicitly set are unchanged.
	 */
	private synchronized void setLevelInternal(int newLevel, boolean changeLevelInherited) {
		this.level = newLevel;
		this.levelInherited = changeLevelInherited;
		if (children != null)
			for (int i = 0; i < children.size(); i++) {
		    	Logger child = (Logger) children.get(i);
		    	// Only inheriting children follow. An explicit child blocks the change for its
		    	// whole subtree. Locks are taken parent first, then child.
		    	if (child.levelInherited) child.setLevelInternal(newLevel, true);
		    }
	}

	
    /**
     * The logging handler. 
     */
    public final LogHandler getLogHandler() { 
    	return handler; 
    }

    /**
     * Sets the handler for this category explicitly.
     */
    public final void setLogHandler(LogHandler newHandler) { 
    	// Rejecting null keeps logRecord from ever receiving a null handler.
    	if (newHandler == null) throw new NullPointerException();
    	setHandlerInternal(newHandler, false); 
    }
    
    /**
     * Sets the handler for this category and its descendant loggers 
     * that have inherited their handler from their parent. 
     */
    private synchronized void setHandlerInternal(LogHandler newHandler, boolean changeHandlerInherited) {
    	handler = newHandler;
    	handlerInherited = changeHandlerInherited;
    	if (children != null)
    		for (int i = 0; i < children.size(); i++) {
                Logger child = (Logger) children.get(i);
                if (child.handlerInherited) child.setHandlerInternal(newHandler, true);
            }
    }

    //-- log calls -----------------------------------------

	/**
	 * Logs a debug message. For efficiency check your logger's level first 
	 * by {@link #logDebug()}.
	 */
	public final void logDebug(Object args, String msg, Object x) { 
		// The logX methods never check the level; the short forms such as debug do.
		logRecord(handler, category, DEBUG, args, msg, x);
	}

	/**
	 * Logs an information message. For efficiency check your logger's level first 
	 * by {@link #logInfo}.
	 */
	public final void logInfo(Object args, String msg, Object x) { 
		logRecord(handler, category, INFO, args, msg, x);
	}

	/**
	 * Logs a warning message. 
	 * For efficiency compute the message only if your logger's level 
	 * allows {@link #logWarning}.
	 */
	public final void logWarning(Object args, String msg, Object x) { 
		logRecord(handler, category, WARNING, args, msg, x);
	}

	
	/**
	 * Logs an error message. 
	 * For efficiency compute the message only if your logger's 
	 * level permits {@link #logError}.
	 */
	public final void logError(Object args, String msg, Object x) { 
		logRecord(handler, category, ERROR, args, msg, x);
	}

	/**
	 * Logs a fatal error message. 
	 * For efficiency compute the message only if your logger's 
	 * level permits {@link #logFatal}.
	 */
	public final void logFatal(Object args, String msg, Object x) { 
		logRecord(handler, category, FATAL, args, msg, x);
	}

	/**
	 * Logs a debug message if {@link #logDebug()} is true. 
	 */
	public final void debug(Object args, String msg, Object x) { 
		// A record at level L passes when the logger's level is at least L, written as level >
		// L-1. Here that means DEBUG only.
		if (level > INFO) logDebug(args, msg, x);
	}

	/**
	 * Logs an information message if {@link #logInfo()} is true. 
	 */
	public final void info(Object args, String msg, Object x) { 
		if (level > WARNING) logInfo(args, msg, x);
	}

	/**
	 * Logs a warning message if {@link #logWarning()} is true. 
	 */
	public final void warning(Object args, String msg, Object x) { 
		if (level > ERROR) logWarning(args, msg, x);
	}

	/**
	 * Logs a fail message if {@link #logError()} is true. 
	 */
	public final void error(Object args, String msg, Object x) { 
		if (level > FATAL) logError(args, msg, x);
	}

	/**
	 * Logs a fatal error message if {@link #logFatal()} is true. 
	 */
	public final void fatal(Object args, String msg, Object x) { 
		if (level > OFF) logFatal(args, msg, x);
	}
	
	/**
	 * Hidden method all logging passes by.
	 */
	static final synchronized void logRecord(LogHandler dest, String categ, int level, Object args, String msg, Object x) {
	    // The class lock makes one sequence across all loggers, starting at 1, and serializes
	    // every record through every handler.
	    dest.log(++sequence, categ, level, args, msg, x);
	}

	//-- factory services -------------------------------

	/***
	 * The logger that all loggers descend from.
	 */
	public static Logger getRootLogger() {
		return ROOT;
	}
	
	/**
	 * Gets the logger to handle messages from the given class.
     * @see #getLogger(String)
	 */
	public static Logger getLogger(Class category) {
		return getLogger(category.getName());
	}
	
	/**
	 * Gets the logger of given key; creates a new logger 
     * if necessary for the given category.
     * @see #getLogger(Class)
	 */
	public static synchronized Logger getLogger(String category) {
	    // null and "" both give the root.
	    if (category == null || "".equals(category)) return ROOT;
	    Logger cat = (Logger)loggers.get(category);
	    if (cat != null) 
        	return cat;
		else {
			int dot = category.lastIndexOf('.');
			// No dot, or only a leading dot as in ".x", makes the logger a direct child of the
			// root.
			if (dot <= 0)
				cat = new Logger(category, ROOT);
			else {
				// "a.b.c" gets parent "a.b", created recursively along with "a". This re-entry is
				// allowed because the class lock is reentrant.
				Logger parent = getLogger(category.substring(0, dot));
				cat = new Logger(category, parent);
			}
			// Cached so each category has one logger and is added to its parent only once.
			loggers.put(category, cat);
			return cat;
		}
	}

    /**
     * Gets the logger of given key with the specified logger as the new parent.
     * If a logger with the given key already exists, the parent is not changed,
     * however a warning is reported.
     */
	public static synchronized Logger getLogger(String category, Logger parent) {
	    // The parent need not be a prefix of the category. The warning goes through logWarning,
	    // which ignores the root's level.
	    Logger cat = (Logger) loggers.get(category);
	    if (cat != null) 
	        ROOT.logWarning(
	                "Logger", "existing logger cannot change parent: "+category, null);
	    else
	        loggers.put(category, cat = new Logger(category,parent));
	    return cat;
	}
	
	/**
	 * Is logging a fatal error allowed for this category.
	 */
	public final boolean logFatal() { return level > OFF; }
	
	/**
	 * Is logging an error allowed for this category.
	 */
	public final boolean logError() { return level > FATAL; }
	
	/**
	 * Is logging a warning message allowed for this category.
	 */
	public final boolean logWarning() { return level > ERROR; }

	/**
	 * Is logging an information message allowed for this category.
	 */
	public final boolean logInfo() { return level > WARNING; }

	/**
	 * Is logging a debug message allowed for this category.
	 */
	public final boolean logDebug() { return level > INFO; }

	/***
	 * Prints to the given stream all loggers and their settings.
	 * @param out the stream to print to
	 */
	public static synchronized void dumpHierarchy(PrintStream out) {
	    ROOT.dumpNode(out, "");
	}

	/***
	 * Recursively prints to the given stream itself and all its children categories.
	 * @param out the stream to print to
	 * @param indent prefix for this node
	 */
    private void dumpNode(PrintStream out, String indent) {
        // Prints the root as "'' <handler> WARNING". Each level of depth adds three spaces of
        // indent.
        out.print(indent + "\'" + category + "\' ");
        // Only explicit settings are printed; inherited ones are left out.
        if (!handlerInherited) out.print(handler + " "); 
        if (!levelInherited) out.print(LogHandler.LEVEL_NAMES[level]);
        out.println();
        if (children != null) {
            indent = indent + "   ";
            for (int i = 0; i < children.size(); i++) 
                ((Logger) children.get(i)).dumpNode(out, indent);
        }
    }

} // Logger
