/*
 * Callback for a field's value as a String or a char range; both do nothing.
 */
package com.britelin.plugin.apis.etl;

public class FieldVisitor {
    public void visit(String value) throws ETLException { }
    public void visit(char value[], int pos, int len) throws ETLException { }
}
