/*
 * Runs repeating jobs on a daemon dispatcher thread. Each Job enqueues itself on construction into
 * a list sorted by next execution time; the dispatcher sleeps on LOCK until the head is due,
 * unlinks it and hands it to the thread pool. When a job finishes running it schedules itself
 * again one interval later, unless finish() was called, in which case it drops out of the list.
 */
package com.britelin.util;

import com.britelin.util.logging.Logger;

public class Cron {

    static final Logger LOG = Logger.getLogger("com.britelin.cron");


    /**
     * LOCK guards head and every next link, and is also the monitor the dispatcher waits on.
     */
    static final Object LOCK = new Object();
    static Job head;
    /**
     * Job abstraction class implements an internal singly-linked list of Job objects.
     */
    public abstract static class Job implements Executable {
        Job next;

        String name;
        long repetitionInterval;
        long nextExecutionTime;
        boolean async;

        boolean finished;
        public final void finish() {
            finished = true;
        }

        /**
         * Constructing a job schedules it at once with the current time, so its first run follows
         * almost immediately.
         */
        public Job(String name, long interval) {
            this.name = name;
            this.repetitionInterval = interval;
            this.nextExecutionTime = now();
            if (LOG.logInfo()) LOG.logInfo("Cron", "Added " + name, null);
            enqueue(this);
        }

        public abstract void execute() throws Throwable;

        /**
         * Called by the dispatcher after this job has been taken off the queue.
         */
        final void run() {
            // Clearing next before running keeps the job off the old chain, because enqueue will
            // relink it.
            next = null;
            Executor.Pool.execute(this);
        }

        /**
         * A finished job returns without enqueueing, which is what removes it from the schedule.
         */
        public final void execute(Future future) {
            if (finished) {
                if (LOG.logInfo()) LOG.logInfo("Cron", "Finished " + name, null);
                return;
            }

            if (LOG.logDebug()) LOG.logDebug("Cron", "Starting " + name, null);
            final long t = now();
            Thread thread = future.getThread();
            String oldName = thread.getName();

            /* Run under the job's name */
            try {
                thread.setName(name);

                // ThreadDeath is rethrown, so that job is not rescheduled; any other failure is
                // recorded on the future and logged, and the job runs again.
                try {
                    execute();
                } catch (ThreadDeath e) {
                    throw e;
                } catch (Throwable e) {
                    future.setError(e);
                    if (LOG.logError()) LOG.logError("Cron", "Exception/Error in Job: " + name, e);
                }
            } finally {
                thread.setName(oldName);
            }

            if (LOG.logDebug()) {
                LOG.logDebug("Cron", "Finished " + name, null);
            } else if (LOG.logInfo()) {
                LOG.logInfo("Cron", "Executed " + name + " in " +
                    (now() - t) + "ms", null);
            }

            // The interval is counted from completion: with 30000 ms and a 2000 ms run started at
            // t, the next run is due at t + 32000.
            this.nextExecutionTime = now() + this.repetitionInterval;

            enqueue(this);
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Inserts after all entries with an equal or earlier time, so jobs due at the same moment run
     * in insertion order.
     */
    static void enqueue(Job newJob) {
        synchronized (Cron.LOCK) {
            Job prev = null,
                cur = Cron.head;
            while (cur != null) {
                if (cur.nextExecutionTime <= newJob.nextExecutionTime) {
                    prev = cur;
                    cur = cur.next;
                } else break;
            }

            // The dispatcher is woken only when the new job becomes the head, because only then
            // can its sleep end sooner.
            if (prev == null) {
                newJob.next = Cron.head;
                Cron.head = newJob;
                Cron.LOCK.notify();
            } else {
                newJob.next = prev.next;
                prev.next = newJob;
            }
        }
    }

    static {

        // The first job, created while the class initializes, requests garbage collection and
        // finalization every 30 seconds.
        new Job("Garbage Collection", 1000 * 30) {
            public void execute() {
                System.gc();
                System.runFinalization();
            }
        };

        Thread t = new Thread() {

            public void run() {
                Job job;

                for (;;) {
                    synchronized (Cron.LOCK) {
                        long timeToSleep = 0;
                        do {
                            // With an empty list the dispatcher rechecks every second; an
                            // interrupt only causes the delay to be recomputed.
                            timeToSleep = Cron.head == null ? 1000 : Cron.head.nextExecutionTime - now();

                            if (timeToSleep <= 0) break;
                            try {
                                Cron.LOCK.wait(timeToSleep);
                            } catch (InterruptedException ie) {

                            }
                        } while (timeToSleep > 0);

                        // The wait loop ends only when head exists and is due, so head is non-null
                        // here.
                        job = Cron.head;
                        Cron.head = Cron.head.next;
                    }

                    job.run();
                }
            }
        };

        t.setName("Britelin - Cron Job Dispatcher");
        t.setDaemon(true);
        t.start();
    }
}
