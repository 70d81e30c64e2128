/*
 * A unit of work run by an Executor, given its Future.
 */
package com.britelin.util;

public interface Executable {
    void execute(Future f);
}
