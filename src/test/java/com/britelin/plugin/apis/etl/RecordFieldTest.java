/*
 * Tests RecordField conversions and RecordCursor iteration with two small subclasses. Field
 * returns a fixed string and leaves numbers, formatting and dates to the base class. CsvCursor
 * splits each row on commas, passes the row's field count to advance, and hands itself to a
 * RecordVisitor until a visit returns true or the rows run out.
 */
package com.britelin.plugin.apis.etl;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.Test;

public class RecordFieldTest {

    /**
     * The type field is set directly, and getType returns it.
     */
    static class Field extends RecordField {
        final String text;
        Field(int type, String text) {
            this.type = type;
            this.text = text;
        }
        public String getString() {
            return text;
        }
    }

    /** A cursor over rows of comma-separated text. */
    static class CsvCursor extends RecordCursor {
        final String[] rows;
        String[] fields;
        CsvCursor(String[] rows) {
            this.rows = rows;
        }
        /**
         * Field indexes start at 1, hence index - 1.
         */
        protected RecordField get(int index) {
            return new Field(RecordField.STRING, fields[index - 1]);
        }
        /**
         * "second" maps to index 2 and any other name to 1.
         */
        protected int getIndex(String name) {
            return "second".equals(name) ? 2 : 1;
        }
        public boolean accept(RecordVisitor visitor) throws ETLException {
            for (int i = 0; i < rows.length; i++) {
                fields = rows[i].split(",");
                // advance gets the row's field count before the visitor sees the row. The record
                // number of 3 after three rows, and the getNextField loop ending at each row's
                // last field, both rely on it.
                advance(fields.length);
                if (visitor.visit(this)) return true;
            }
            return false;
        }
    }

    @Test
    public void fieldRules() throws Exception {
        Field number = new Field(RecordField.NUMBER, "1234.5");
        assertEquals(1234.5, number.getNumber(), 0);
        assertEquals("1,234.50", number.getString("#,##0.00"));
        // With "de" in place of a number pattern, the result uses German marks: a dot for grouping
        // and a comma for decimals.
        assertEquals("1.234,5", number.getString("de"));
        // Text that is not a number gives NaN, and formatting a STRING field returns its text
        // unchanged.
        assertTrue(Double.isNaN(new Field(RecordField.STRING, "abc").getNumber()));
        assertEquals("abc", new Field(RecordField.STRING, "abc").getString("#,##0.00"));

        // getDate with a format parses the field's text with that format.
        Field date = new Field(RecordField.DATE_TIME, "2024-03-01");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(iso.parse("2024-03-01"), date.getDate(iso));
        // The getDate without arguments returns null for this field.
        assertNull(date.getDate());
        // Overriding getDate changes what getString(pattern) prints, so a DATE_TIME field is
        // formatted from getDate, not from its text.
        assertEquals("2024-03-01", new Field(RecordField.DATE_TIME, "x") {
            public java.util.Date getDate() {
                try {
                    return new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-01");
                } catch (java.text.ParseException e) {
                    return null;
                }
            }
        }.getString("yyyy-MM-dd"));
        assertFalse(RecordField.DUMMY.exists());
        assertEquals(RecordField.NUMBER, number.getType());
    }

    @Test
    public void cursorVisitsRecordsAndFields() throws Exception {
        // The visitor's loop below reads fields until it gets one that doesn't exist.
        CsvCursor cursor = new CsvCursor(new String[] {"a,b", "c,d,e", "stop,x"});
        final StringBuffer seen = new StringBuffer();
        final FieldVisitor fields = new FieldVisitor() {
            public void visit(String value) throws ETLException {
                if (value.equals("stop")) throw new ETLException("stopped");
                seen.append(value);
            }
        };
        try {
            cursor.accept(new RecordVisitor() {
                public boolean visit(RecordCursor record) throws ETLException {
                    // Trace: row "a,b" appends a, b, then the second field and "|", giving "abb|".
                    // Row "c,d,e" adds "cded|". In row "stop,x" the first field throws before
                    // anything is appended, and the exception leaves accept.
                    for (RecordField f = record.getNextField(); f.exists(); f = record.getNextField()) f.accept(fields);
                    seen.append(record.getField("second").getString()).append('|');
                    return false;
                }
            });
            fail();
        } catch (ETLException e) {
            assertEquals("stopped", e.getMessage());
        }
        // The third record is still current, and "stop,x" has no field 3, so DUMMY comes back.
        assertEquals("abb|cded|", seen.toString());
        assertEquals(3, cursor.getRecordNumber());
        assertSame(RecordField.DUMMY, cursor.getField(3));
    }
}
