/*
 * One field value that can be read as text, number or date, with a type code set by subclasses.
 * Text is the common base: getNumber and getDate parse getString, and getString(String) formats
 * numbers and dates through shared formats kept in two caches keyed by the format string. Parsing
 * and formatting failures fall back to NaN, null or the plain string rather than throwing.
 */
package com.britelin.plugin.apis.etl;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class RecordField {
    /**
     * DUMMY keeps type at 0, which is EMPTY, so exists() is false and every text read gives an
     * empty string.
     */
    public static final RecordField DUMMY = new RecordField() {
        public String getString() { return ""; }
    };

    /* Fallbacks */
    public static final NumberFormat DEFAULT_NUMBERFORMAT = NumberFormat.getInstance();
    public static final DateFormat DEFAULT_DATEFORMAT = DateFormat.getInstance();

    public static final int EMPTY = 0;
    public static final int STRING = 1;
    public static final int NUMBER = 2;
    public static final int BOOLEAN = 3;
    public static final int DATE_TIME = 4;
    public static final int ERROR = 5;
    public static final int OBJECT = 6;

    protected int type;
    
    public final int getType() {
        return type;
    }
        
    public final boolean exists() {
        return type != EMPTY;
    }
    
    public void accept(FieldVisitor visitor) throws ETLException {
        visitor.visit(getString());
    }

    /**
     * getValue and getString each fall back on the other, so a subclass overrides at least one of
     * them.
     */
    public Object getValue() {
        return getString();
    }

    /**
     * Both caches are raw HashMaps, read and written only inside the static synchronized lookup
     * methods below.
     */
    static HashMap dateFormatCache = new HashMap();
    static HashMap numberFormatCache = new HashMap();

    public String getString(Format format) {
        try {
            return format.format(getValue());
        } catch (Exception e) {
            return getString();
        }
    }

    /** Get a string value. */
    public final String getString(String format) {
        // Only NUMBER and DATE_TIME fields are formatted; any exception, including an invalid
        // pattern rejected while building the format, returns the unformatted string instead.
        try {
            switch (type) {
                // Cached formats are shared, so each is used under its own lock.
                case NUMBER:
                    NumberFormat numberFormat = getNumberFormat(format);
                    synchronized (numberFormat) {
                        return numberFormat.format(getNumber());
                    }

                case DATE_TIME:
                    DateFormat dateFormat = getDateFormat(format);
                    synchronized (dateFormat) {
                        return dateFormat.format(getDate());
                    }

                default:
                    return getString();
            }
        } catch (Exception e) {
            return getString();
        }
    }


    public String getString() {
        return getValue().toString();
    }

    /**
     * Parses the plain string: "12.5" gives 12.5 and "abc" gives NaN.
     */
    public double getNumber() {
        try {
            return Double.parseDouble(getString());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public double getNumber(NumberFormat format) {
        try {
            return format.parse(getString()).doubleValue();
        } catch (ParseException e) {
            return Double.NaN;
        }
    }

    /**
     * A new default DateFormat is built on each call instead of using the cached default.
     */
    public Date getDate() {
        return getDate(DateFormat.getInstance());
    }

    public Date getDate(DateFormat format) {
        try {
            return format.parse(getString());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A null format is treated as "", so it shares the entry that maps to DEFAULT_DATEFORMAT.
     */
    static synchronized DateFormat getDateFormat(String format) {
        DateFormat dateFormat;

        if (format == null) format = "";
        if ((dateFormat = (DateFormat) dateFormatCache.get(format)) == null) {
            // The cache grows to at most 129 entries; the next miss empties it before adding the
            // new format.
            if (dateFormatCache.size() > 128) dateFormatCache.clear();

            // The format string chooses the kind: "" gives the default, a two-letter string such
            // as "de" gives that language's MEDIUM date format, and anything longer, such as
            // "yyyy-MM-dd", is a SimpleDateFormat pattern.
            if (format.length() == 0)
                dateFormat = DEFAULT_DATEFORMAT;
            else if (format.length() == 2) // two-letter language code
                dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, new Locale(format, "", ""));
            else
                dateFormat = new SimpleDateFormat(format);

            dateFormatCache.put(format, dateFormat);
        }

        return dateFormat;
    }

    /**
     * Same lookup as getDateFormat: "" gives DEFAULT_NUMBERFORMAT, a two-letter string such as
     * "fr" gives that language's number format, and a longer string such as "#,##0.00" becomes a
     * DecimalFormat.
     */
    static synchronized NumberFormat getNumberFormat(String format) {
        NumberFormat f;

        if (format == null) format = "";
        if ((f = (NumberFormat) numberFormatCache.get(format)) == null) {
            if (numberFormatCache.size() > 128) numberFormatCache.clear();

            if (format.length() == 0)
                f = DEFAULT_NUMBERFORMAT;
            else if (format.length() == 2) // two-letter language code
                f = NumberFormat.getInstance(new Locale(format, "", ""));
            else
                f = new DecimalFormat(format);

            numberFormatCache.put(format, f);
        }

        return f;
    }
}
