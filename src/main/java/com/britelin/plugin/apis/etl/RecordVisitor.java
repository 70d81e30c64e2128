package com.britelin.plugin.apis.etl;

public class RecordVisitor {
    /**
     * Returns false unless a subclass overrides it.
     */
    public boolean visit(RecordCursor record) throws ETLException {
        return false;
    }
}
