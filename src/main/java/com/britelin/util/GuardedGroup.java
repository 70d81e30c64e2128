package com.britelin.util;

/**
 * A ticket queue. Callers of enter, add, awaitIdle and waitFor are served strictly in arrival
 * order. activeCount counts entered participants and added guards.
 */
public class GuardedGroup {

    public interface Token {
    }

    public interface Guard {

        public boolean test(Token token);
    }

    static final Guard[] EMPTY_GUARDS = new Guard[0];

    Guard[] guards = EMPTY_GUARDS;

    int guardCount;

    int nextTicket;

    int serving;

    int activeCount;

    /**
     * Must run while holding the monitor. Whoever is served must advance serving, or every later
     * ticket blocks forever.
     */
    private final void awaitTurn() {

        int ticket = nextTicket++;

        while (serving != ticket) {
            try {
                // Interrupts are swallowed, and the wait continues until this ticket is served.
                wait();
            }    catch (Exception e) {
            }
        }
    }

    public final synchronized void enter() {

        awaitTurn();
        activeCount++;
        serving++;
        notifyAll();
    }

    public final synchronized void exit() {

        // waitFor also waits for only the guards to remain, so every change is announced.
        --activeCount;
        notifyAll();
    }

    /**
     * Returns still holding the turn. The caller passes it on with release.
     */
    public final synchronized void awaitIdle() {

        awaitTurn();

        while (activeCount > 0) {
            try {
                wait();
            }    catch (Exception ex) {
            }
        }
    }

    public final synchronized void release() {

        serving++;
        notifyAll();
    }

    /**
    *     Adds the given guard to the group.
    *
    *     @param guard not null
    */
    public final synchronized void add(Guard guard) {

        awaitTurn();
        activeCount++;
        serving++;

        int length = guards.length;
        if (guardCount == length) {

            Guard[] copy = new Guard[2 + length + length / 2];
            System.arraycopy(guards, 0, copy, 0, length);
            guards = copy;
        }

        guards[guardCount++] = guard;
        notifyAll();
    }

    /**
    *     Removes the given guard from the group
    *
    *    @param guard
    */
    public final synchronized void remove(Guard guard) {

        Guard[] guards = this.guards;
        int last = guardCount - 1;

        for (int index = last; index >= 0; index--) {
            if (guards[index] != guard) continue;
            // The last guard moves into the freed slot, so guard order is not preserved.
            guards[index] = guards[last];
            guards[last] = null;
            guardCount = last;

            if (last == 0) this.guards = EMPTY_GUARDS;
        }

        --activeCount;
        notifyAll();
    }

    /**
    *     Tests, if the given token fulfills all current guards.
    *
    *     @param token
    *    @return    {@code true} iff the token passes the test for all guards.
    *             in the group.
    */
    public final synchronized boolean checkAll(Token token) {

        for (int i = 0; i < guardCount;) {
            if (!guards[i++].test(token)) return false;
        }

        return true;
    }

    /**
    *     Waits, until all guards have been activated with the
    *     given token, and the group has become idle.
    *     Returns still holding the turn. The caller passes it on with release.
    */
    public final synchronized void waitFor(Token token) {

        awaitTurn();

        while (activeCount > 0 && activeCount > guardCount) {

            try {
                wait();
            }    catch (Exception e) {
                e.printStackTrace();
            }
        }

        while (activeCount > 0) {

            boolean waitedForAll = true;

            for (int i = 0; i < guardCount;) {

                if (guards[i++].test(token)) continue;

                try {
                    wait();
                }    catch (Exception e) {
                    e.printStackTrace();
                }

                waitedForAll = false;
                break;
            }

            if (waitedForAll) return;
        }
    }
}
