/*
 * Outcome holder for one Executable run. Status starts PENDING and only the first change sticks,
 * so a task that calls setError or setFinished(result) keeps that outcome after execute's own
 * setFinished. Waiters block on this object's monitor and are woken by every status change. A
 * future skipped before it runs never runs its task.
 */
package com.britelin.util;

public class Future {
    public static final int PENDING = 0;
    public static final int FINISHED = 1;
    public static final int SKIPPED = 2;
    public static final int ABORTED = 3;

    private int status;
    private Object result;

    private Throwable error;
    public final Thread getThread() {
        return runner;
    }

    private Thread runner;
    Future() {}
    public final synchronized int getActualStatus() {
        return status;
    }

    /**
     * An interrupt returns SKIPPED to the caller without changing the stored status.
     */
    public final synchronized int waitForOutcome() {
        while (status == PENDING) {
            try {
                wait();
            } catch (InterruptedException ie) {
                return SKIPPED;
            }
        }
        return status;
    }

    /**
     * Waits at most once, so it can return PENDING if the time runs out or a wakeup comes early.
     */
    public final synchronized int waitForOutcome(long millis) {
        if (status == PENDING) try {
            wait(millis);
        } catch (InterruptedException ie) {
            return SKIPPED;
        }
        return status;
    }

    /**
     * Returns the result only for FINISHED; ABORTED, SKIPPED or an interrupt give null.
     */
    public final synchronized Object waitForResult() {
        while (status == PENDING) {
            try {
                wait();
            } catch (InterruptedException ie) {
                return null;
            }
        }
        return status == Future.FINISHED ? result : null;
    }

    public boolean waitUntilFinished() {
        return waitForOutcome() == Future.FINISHED;
    }

    /**
     * Notifies even when the status was already set, so waiters recheck.
     */
    private synchronized void setStatus(int newStatus) {
        if (status == PENDING) this.status = newStatus;
        notifyAll();
    }

    public final void skipResult() {
        setStatus(SKIPPED);
    }

    public final synchronized boolean canSkip() {
        return status == SKIPPED;
    }

    public final void setFinished() {
        setStatus(FINISHED);
    }

    public final void setFinished(Object result) {
        this.result = result;
        setStatus(FINISHED);
    }

    public final void setError(Throwable error) {
        this.error = error;
        setStatus(ABORTED);
    }

    /**
     * runner is set only while the task runs, so getThread returns null before and after; a
     * ThreadDeath marks the future ABORTED and is rethrown.
     */
    final void execute(Thread thread, Executable executable) {
        try {
            if (!canSkip()) {
                runner = thread;
                executable.execute(this);
                setFinished();
            }
        } catch (ThreadDeath e) {
            setError(e);
            throw e;
        } catch (Throwable e) {
            setError(e);
        } finally {
            runner = null;
        }
    }
}
