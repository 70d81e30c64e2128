package com.britelin.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Each log level has its own sink and formatter. Level constants index both arrays, and the MASK_
 * constant for a level is 1 shifted left by that level.
 */
public class Logger2 {
    
    /**
     * These masks select several levels at once. For example, MASK_WARNING | MASK_ERROR is 24, and
     * ALL (63) selects all six.
     */
    public static final int MASK_DEBUG = 1;
    public static final int MASK_MESSAGE = 2;
    public static final int MASK_SUCCESS = 4;
    public static final int MASK_WARNING = 8;
    public static final int MASK_ERROR = 16;
    public static final int MASK_FATAL = 32;
    
    
    /**
     * Levels are indices into sinks, formatters, MASKS and LABELS. A level outside 0..5 passed to
     * log throws ArrayIndexOutOfBoundsException.
     */
    public static final int DEBUG = 0;
    public static final int MESSAGE = 1;
    public static final int SUCCESS = 2;
    public static final int WARNING = 3;
    public static final int ERROR = 4;
    public static final int FATAL = 5;
    
    public static final int ALL = 63;
    
    /**
     * MASKS[i] equals 1 << i, so the loops below turn a level bitmask into array indices.
     */
    static final int[] MASKS = {
        MASK_DEBUG, MASK_MESSAGE, MASK_SUCCESS, MASK_WARNING, MASK_ERROR, MASK_FATAL
    };
    
    public static final int FORMAT_LABEL = 1;
    public static final int FORMAT_OBJECT = 2;
    public static final int FORMAT_DATE = 4;
    public static final int FORMAT_THREAD = 8;
    public static final int FORMAT_TRACE = 16;
    
    /**
     * This one static instance starts in every slot of every logger. setOptions or setDateFormat
     * for any levels therefore changes all levels, in all loggers, that still use it, until
     * setFormatter installs a separate formatter.
     */
    static final LogFormatter DEFAULT_FORMAT = new LogFormatter(
        FORMAT_LABEL | FORMAT_OBJECT | FORMAT_DATE);
    
    
    public static final LogSink STDERR = new StreamSink(System.err);
    public static final LogSink STDOUT = new StreamSink(System.out);
    public static final LogSink NULL_SINK = new LogSink() {
        public void write(String message, boolean flush) {}
        public void reset() {}
    };
    
    
    /**
     * By default DEBUG, WARNING, ERROR and FATAL go to stderr, and MESSAGE and SUCCESS go to
     * stdout.
     */
    final LogSink[] sinks =
    {
        STDERR, STDOUT, STDOUT, STDERR, STDERR, STDERR
    };
    
    final LogFormatter[] formatters =
    {
        DEFAULT_FORMAT, DEFAULT_FORMAT, DEFAULT_FORMAT,
        DEFAULT_FORMAT, DEFAULT_FORMAT, DEFAULT_FORMAT
    };
    
    
    /**
     * Off by default, so a buffered sink may hold lines until it is flushed.
     */
    boolean autoFlush;

    
    
    //------------------------------------------------------------------
    // Format options
    //------------------------------------------------------------------
    
    public final void setDateFormat(DateFormat format) {
        setDateFormat(ALL, format);
    }
    
    /**
     * levels is a level bitmask. The format object is set on each selected level's formatter.
     */
    public final void setDateFormat(int levels, DateFormat format) {
        for (int index = 0; index < MASKS.length; index++) {
            if ((MASKS[index] & levels) != 0)
                formatters[index].setDateFormat(format);
        }
    }
    
    /**
     * Returns the format of the lowest level selected by the mask, or null if the mask selects no
     * level.
     */
    public final DateFormat getDateFormat(int levels) {
        for (int index = 0; index < MASKS.length; index++) {
            if ((MASKS[index] & levels) != 0)
                return formatters[index].getDateFormat();
        }
        return null;
    }
    
    public final void setOptions(int options) {
        setOptions(ALL, options);
    }
    
    public final void setOptions(int levels, int options) {
        for (int index = 0; index < MASKS.length; index++) {
            if ((MASKS[index] & levels) != 0)
                formatters[index].setOptions(options);
        }
    }
    
    /**
     * The argument is a level bitmask. The result comes from the lowest selected level, or is 0 if
     * none is selected.
     */
    public final int getOptions(int levels) {
        for (int index = 0; index < MASKS.length; index++) {
            if ((MASKS[index] & levels) != 0)
                return formatters[index].getOptions();
        }
        return 0;
    }
    
    
    //------------------------------------------------------------------
    // Convenience log sink factory methods
    //------------------------------------------------------------------
    
    public static LogSink streamSink(PrintStream stream) {
        return new StreamSink(stream);
    }
    
    /**
     * The wrapping PrintStream is created without auto-flush. Only the logger's autoFlush flag
     * causes flushing.
     */
    public static LogSink streamSink(OutputStream stream) {
        return new StreamSink(new PrintStream(stream));
    }
    
    public static LogSink writerSink(Writer writer) {
        return new WriterSink(writer);
    }
    
    public static LogSink fileSink(File fileName, boolean append) throws IOException {
        return new FileSink(fileName, append);
    }

    
    //------------------------------------------------------------------
    // logger creation
    //------------------------------------------------------------------
    
    public Logger2() {
    }

    /**
     *  Creates a logger using the given file name. The logger uses the
     *  same log sink for all levels and formatters.
     *  
     *  @see #setFile(String)
     *  @see #setFileSink(int, String)
     */
    public Logger2(String fileName) {
        setFile(fileName);
    }
    
    /**
     *  Creates a logger using the given print stream. The logger uses the
     *  same log sink for all levels and formatters.
     *  
     *  @see #setSink(LogSink)
     */
    public Logger2(PrintStream stream) {
        setSink(streamSink(stream));
    }
    
    /**
     *  Creates a logger using the given writer. The logger uses the
     *  same log sink for all levels and formatters.
     *  
     *  @see #setSink(LogSink)
     */
    public Logger2(Writer writer) {
        setSink(writerSink(writer));
    }
    
    /**
     *  Creates a logger using the given file. The logger uses the
     *  same log sink for all levels and formatters.
     *  
     *  @param fileName  the file to which messages will be written.
     *         The file is created if it doesn't exist.
     *  @param append    for an existing file is {@code true}, messages
     *         will be appended to the file's existing content. If
     *         {@code false}, the file will be overwritten.
     *         
     *  @throws IOException if the file exists but is a directory or
     *          if it cannot be created for some other reason.
     *  @throws SecurityException if a security manager exists and
     *          its {@code checkWrite} method denies write access to
     *          the file.
     *  @throws NullPointerException if {@code fileName} is 
     *          {@code null}.
     *  @see #setSink(LogSink)
     */
    public Logger2(File fileName, boolean append)
        throws IOException    {
        setSink(fileSink(fileName, append));
    }
    
    /**
     *  Creates a logger with the given sink and formatter. Any of these
     *  parameters may be {@code null}, in which case the default sink
     *  (or formatter, respectively) for all log levels is used.
     *  The logger uses the same log sink and formatter for all levels.
     *  
     *  @see #setSink(LogSink)
     */
    public Logger2(LogSink sink, LogFormatter format) {
        // A null argument keeps the default for that part.
        if (sink != null) setSink(sink);
        if (format != null) setFormatter(format);
    }
    
    
    
    //------------------------------------------------------------------
    // Log sink configuration methods
    //------------------------------------------------------------------
    
    /**
     *  Sets the same sink for all log levels.
     *  Setting the logging sink for any number of levels can be
     *  achieved with the {@link #setSink(int, LogSink)} method.
     */
    public final void setSink(LogSink sink) {
        setSink(ALL, sink);
    }
    
    /**
     *  Sets the same file as logging sink for all log levels.
     *  
     *  @throws NullPointerException if {@code fileName} is 
     *          {@code null}.
     */
    public final void setFile(String fileName) {
        setFileSink(ALL, fileName);
    }
    
    /**
     *  Sets the given file as logging sink for the selected log levels.
     *  {@code levels} is a bitmask, which is a combination of the
     *  {@code MASK_...} constants of this class. For example
     *  <pre>
     *     setFileSink(MASK_WARNING | MASK_ERROR, "MyLog.txt")
     *  </pre>
     *  
     *  @throws NullPointerException if {@code fileName} is 
     *          {@code null}.
     */
    public final void setFileSink(int levels, String fileName) {
        
        // The names "#stdout" and "#stderr" select the shared console sinks instead of opening a
        // file with that name.
        if ("#stdout".equals(fileName)) {
            setSink(levels, STDOUT);
            return;
        }
        if ("#stderr".equals(fileName)) {
            setSink(levels, STDERR);
            return;
        }
        
        // Files are always opened for appending. If opening fails, the selected levels keep their
        // previous sinks, and the only sign is a line on stderr.
        try {
            setSink(levels, new FileSink(new File(fileName), true));
        }    catch (IOException ioe) {
            System.err.println("Could not create Logger for file: " + fileName);
        }
    }
    
    /**
     *  Sets the given log sink for the selected log levels.
     *  {@code levels} is a bitmask, which is a combination of the
     *  {@code MASK_...} constants of this class. For example
     *  <pre>
     *     setSink(MASK_WARNING | MASK_ERROR, sinkInstance)
     *  </pre>
     */
    
    public final void setSink(int levels, LogSink sink) {
        // The same sink instance is stored for every selected level. Its synchronized write
        // therefore serializes output across those levels.
        for (int index = 0; index < MASKS.length; index++) {
            if ((MASKS[index] & levels) != 0)
                sinks[index] = sink;
        }
    }

    public final void setFormatter(LogFormatter format) {
        setFormatter(ALL, format);
    }

    public final void setFormatter(int levels, LogFormatter format) {
        for (int index = 0; index < MASKS.length; index++) {
            if ((MASKS[index] & levels) != 0)
                formatters[index] = format;
        }
    }

    /**
     *  Returns the autoflush enablement of the logger.
     */
    public final boolean isAutoFlush() {
        return autoFlush;
    }
    
    /**
     *  If autoflush is switched on, the log stream is flushed after
     *  each logged message.
     */
    public final void setAutoFlush(boolean autoFlush) {
        this.autoFlush = autoFlush;
    }
    
    
    //------------------------------------------------------------------
    // Message logging methods
    //------------------------------------------------------------------
    
    public final void log(int level, Object source, String message, Throwable thrown) {
        // autoFlush is read on every call, so changing it affects the very next message.
        sinks[level].write(formatters[level].format(level, source, message, thrown), autoFlush);
    }

    
    //------------------------------------------------------------------
    // Level-specific logging methods
    //------------------------------------------------------------------

    public final void debug(String message) {
        log(DEBUG, null, message, null);    
    }

    public final void debug(Object source, String message) {
        log(DEBUG, source, message, null);    
    }

    public final void debug(Object source, Throwable error) {
        log(DEBUG, source, null, error);    
    }

    public final void debug(Object source, String message, Throwable error) {
        log(DEBUG, source, message, error);    
    }

    public final void message(String message) {
        log(MESSAGE, null, message, null);    
    }

    public final void message(Object source, String message) {
        log(MESSAGE, source, message, null);    
    }

    public final void message(Object source, Throwable error) {
        log(MESSAGE, source, null, error);    
    }

    public final void message(Object source, String message, Throwable error) {
        log(MESSAGE, source, message, error);    
    }

    public final void success(String message) {
        log(SUCCESS, null, message, null);    
    }

    public final void success(Object source, String message) {
        log(SUCCESS, source, message, null);    
    }

    public final void warning(String message) {
        log(WARNING, null, message, null);    
    }

    public final void warning(Object source, String message) {
        log(WARNING, source, message, null);    
    }

    public final void warning(Object source, Throwable error) {
        log(WARNING, source, null, error);    
    }

    public final void warning(Object source, String message, Throwable error) {
        log(WARNING, source, message, error);    
    }

    public final void error(String message) {
        log(ERROR, null, message, null);    
    }

    public final void error(Object source, String message) {
        log(ERROR, source, message, null);    
    }

    public final void error(Object source, Throwable error) {
        log(ERROR, source, null, error);    
    }

    public final void error(Object source, String message, Throwable error) {
        log(ERROR, source, message, error);    
    }

    public final void fatal(String message) {
        log(FATAL, null, message, null);    
    }

    public final void fatal(Object source, String message) {
        log(FATAL, source, message, null);    
    }

    public final void fatal(Object source, Throwable error) {
        log(FATAL, source, null, error);    
    }

    public final void fatal(Object source, String message, Throwable error) {
        log(FATAL, source, message, error);    
    }
    
    
    //------------------------------------------------------------------
    // LogFormatter, LogSink
    //------------------------------------------------------------------
        
    public static class LogFormatter {
        
        /**
         * The trailing spaces separate the date from the label. The same spacing follows each
         * label and the bracketed part.
         */
        static final DateFormat TIME_FORMAT =
            new SimpleDateFormat("yyyy.MM.dd HH:mm  ");

        /**
         * Indexed by level. Each label is nine characters, so the text after it lines up.
         */
        static final String[] LABELS =
        {
            "[ DEBUG ]  ",
            "[MESSAGE]  ",
            "[SUCCESS]  ",
            "[WARNING]  ",
            "[ ERROR ]  ",
            "[ FATAL ]  ",
        };
        
        /**
         * Setting this to null is allowed. format then falls back to TIME_FORMAT.
         */
        protected DateFormat dateFormat = TIME_FORMAT;
        
        protected boolean showLabel;
        protected boolean showObject;
        protected boolean showDate;
        protected boolean showThread;
        protected boolean showTrace;
        
        public LogFormatter(int options) {
            setOptions(options);
        }
        
        /**
         * Each flag is recomputed from the bits. Bits other than the FORMAT_ constants are
         * ignored.
         */
        public final void setOptions(int options) {
            showLabel = (options & FORMAT_LABEL) != 0;
            showObject = (options & FORMAT_OBJECT) != 0;
            showDate = (options & FORMAT_DATE) != 0;
            showThread = (options & FORMAT_THREAD) != 0;
            showTrace = (options & FORMAT_TRACE) != 0;
        }
        
        public final int getOptions() {
            int options = 0;
            if (showLabel) options |= FORMAT_LABEL;
            if (showObject) options |= FORMAT_OBJECT;
            if (showDate) options |= FORMAT_DATE;
            if (showThread) options |= FORMAT_THREAD;
            if (showTrace) options |= FORMAT_TRACE;
            return options;
        }
        
        /**
         * Builds one line as date, label, "[source, thread]", message, then error. The brackets
         * are always written, even when empty. For example, source "Parser" on thread "main" with
         * both shown gives "[Parser, main]  ".
         */
        public String format(int level, Object source, String message, Throwable error) {
            
            StringBuffer line = new StringBuffer();
            
            // Date formats are shared between threads, so each is used under its own lock.
            if (showDate) {
                DateFormat format = dateFormat != null ? dateFormat : TIME_FORMAT;
                synchronized (format) {
                    line.append(format.format(new Date()));
                }
            }
            
            if (showLabel)
                line.append(LABELS[level]);
            
            line.append('[');
            
            if (showObject && source != null) line.append(source);
            
            if (showThread) {
                
                // The comma goes in only when a source was actually printed before the thread
                // name.
                if (showObject && source != null) line.append(", ");
                line.append(Thread.currentThread().getName());
            }
            
            line.append("]  ");
            
            // Without a message, the throwable's text stands in. If both are null, StringBuffer
            // writes "null".
            if (message == null) line.append(error);
            else {
                line.append(message);
                if (error != null) line.append("  ").append(error);
            }
                
            // The stack trace starts on its own line, so the returned string can span several
            // lines.
            if (showTrace && error != null) {
                line.append('\n');
                line.append(Services.stackTraceToString(error));
            }
            
            return line.toString();
        }
        
        public final DateFormat getDateFormat() {
            return dateFormat;
        }
        
        public final void setDateFormat(DateFormat format) {
            dateFormat = format;
        }
    }    
     
    
    /**
     * write receives one formatted entry without a line terminator, and the sink adds it. The flag
     * requests a flush after this entry.
     */
    public interface LogSink {
        
        void write(String message, boolean autoFlush);
        void reset();
        
    }
    
    static class StreamSink implements LogSink {
        
        PrintStream stream;

        StreamSink(PrintStream stream) {
            this.stream = stream;
        }

        /**
         * println supplies the line end. Flushing happens only on request.
         */
        public synchronized void write(String message, boolean autoFlush) {
            stream.println(message);
            if (autoFlush) stream.flush();
        }
        
        public synchronized void reset() {
        }
    }

    static class WriterSink implements LogSink {

        Writer writer;

        WriterSink(Writer writer) {
            this.writer = writer;
        }

        /**
         * Write errors are printed to stderr and not thrown, so logging never fails the caller.
         */
        public synchronized void write(String message, boolean autoFlush) {
            try {
                writer.write(message);
                writer.write('\n');
                if (autoFlush) writer.flush();
            }    catch (Exception e) {
                System.err.println("### Logger Exception ###");
                e.printStackTrace();
            }
        }
        
        public synchronized void reset() {
        }
    }

    static class FileSink implements LogSink {
        
        File file;
        FileOutputStream stream;
        Writer writer;

        /**
         * Output goes through a BufferedWriter, so without autoFlush recent lines may not yet be
         * in the file.
         */
        FileSink(File file, boolean append) throws IOException {
            
            this.file = file;

            // The absolute path is resolved once here. reset resolves it again, against the
            // current working directory.
            stream = new FileOutputStream(file.getAbsolutePath(), append);
            writer = new BufferedWriter(new OutputStreamWriter(stream));
        }

        public synchronized void write(String message, boolean autoFlush) {
            
            try {
                writer.write(message);
                writer.write('\n');
                if (autoFlush) writer.flush();
            }    catch (Exception e) {
                System.err.println("### Logger Exception ###");
                e.printStackTrace();
            }
        }
        
        /**
         * Order matters. The flush moves buffered text into the stream, sync forces it to disk,
         * and then the file is closed, deleted and reopened truncated, so the log restarts empty.
         */
        public synchronized void reset() {
            try    {
                writer.flush();
                stream.getFD().sync();
                writer.close();
                
                new File(file.getAbsolutePath()).delete();
                stream = new FileOutputStream(file.getAbsolutePath(), false);
                writer = new BufferedWriter(new OutputStreamWriter(stream));
            }    catch (Exception e) {
                System.err.println("### Logger Exception ###");
                e.printStackTrace();
            }
        }
    }
}
