/*
 * Abstract spreadsheet access: a WorkbookFactory opens a Workbook from an input stream, optionally
 * paired with an output stream. The workbook hands out Sheets by index or by name and must be
 * closed. Sheets give Rows for reading and write numbers, dates and text into row and column
 * positions with a format string. Rows give Cells.
 */
package com.britelin.plugin.apis.etl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public final class Excel {
    public abstract static class WorkbookFactory {
        public abstract Workbook open(InputStream in) throws IOException;
        public abstract Workbook open(InputStream in, OutputStream out) throws IOException;
    }

    public abstract static class Workbook {
        public abstract Sheet getSheet(int index);
        public abstract Sheet getSheet(String sheetName);
        public abstract void close() throws IOException;
    }

    public abstract static class Sheet {
        public abstract Row getRow(int index);

        public abstract int getLastRowNum();
        public abstract int getRowCount();

        public abstract void setNumber(int row, int column, double number, String format);
        public abstract void setDate(int row, int column, Date date, String format);
        public abstract void setText(int row, int column, String value, String format);
        public abstract void setString(int row, int column, String label, String format);
    }

    public abstract static class Row {
        public abstract Cell getCell(int columnIndex);
        public abstract boolean isEmpty();
    }

    /**
     * A cell is a RecordField, so its value is read through the typed getters and format handling
     * defined there.
     */
    public abstract static class Cell extends RecordField {
    }
}
