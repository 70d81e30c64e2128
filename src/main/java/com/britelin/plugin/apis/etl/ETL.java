/*
 * Factories for building a RecordCursor from a Reader, given trimming, a delimiter and either an
 * RE or quote and escape characters.
 */
package com.britelin.plugin.apis.etl;

import com.britelin.util.RE;

import java.io.Reader;

public final class ETL {
    public interface CursorFactory {
        RecordCursor create(Reader reader, boolean trim, char delimiter, RE skipper);
    }

    public interface QuotedCursorFactory {
        RecordCursor create(Reader reader, boolean trim, char delimiter, char quote, char escape);
    }
}
