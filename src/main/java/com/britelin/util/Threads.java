package com.britelin.util;

/**
 * The thread group shared by the library's own threads.
 */
public final class Threads {

    private static final ThreadGroup britelinGroup = new ThreadGroup("Britelin");

    private Threads() {
    }

    public static ThreadGroup getBritelinGroup() {
        return britelinGroup;
    }
}
