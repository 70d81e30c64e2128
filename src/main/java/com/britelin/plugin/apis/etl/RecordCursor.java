/*
 * Walks records field by field: a subclass calls advance for each new record and supplies fields
 * through get, while callers read them by position, by name or in sequence. The position of the
 * last field read is kept so that getNextField can step forward.
 */
package com.britelin.plugin.apis.etl;

public abstract class RecordCursor {

    int recordNumber;
    protected final void advance(int newFieldCount) {
        recordNumber++; fieldIndex = 0; fieldCount = newFieldCount;
    }

    public String getRecord() { return ""; }

    protected int getIndex(String name) { return 0; }

    protected abstract RecordField get(int index);

    public void setFields(final String fieldValues[]) { }
    public final int getRecordNumber() { return recordNumber; }

    int fieldIndex;
    int fieldCount;

    public final int getFieldCount() {
        return fieldCount;
    }

    public final RecordField getNextField() {
        return getField(fieldIndex + 1);
    }

    public final RecordField getField(String fieldName) {
        return getField(getIndex(fieldName));
    }

    /**
     * Positions start at 1: index 0 or anything past fieldCount yields DUMMY and leaves the
     * position unchanged. For example, after getField(2) getNextField returns field 3, and right
     * after advance it returns field 1. Because getIndex returns 0 here, getField(name) yields
     * DUMMY unless a subclass overrides getIndex.
     */
    public final RecordField getField(int index) {
        if (index <= 0 || index > fieldCount) return RecordField.DUMMY;
        fieldIndex = index;
        return get(index);
    }

    public abstract boolean accept(RecordVisitor visitor) throws ETLException;
}
