/*
 * Three ways to run an Executable, each returning a Future: Pool runs it on a pooled daemon
 * thread, DefaultQueue runs queued tasks one at a time on a single pool thread, and Default runs
 * it at once on the caller's thread. The pool keeps up to maxSize idle threads in a linked list; a
 * busy thread returns itself through release when its task ends, and surplus threads stop. Every
 * run goes through Future.execute, which records the thread and the outcome.
 */
package com.britelin.util;

public abstract class Executor {
    public abstract Future execute(Executable e);

    public static Executor newQueuedExecutor() {
        return new QueuedExecutor();
    }

    static class WorkerThread extends Thread {
        Future f;
    }

    static class QueuedTask extends Future {
        QueuedTask next, previous;
        Executable executable;

        QueuedTask (Executable e) {
            this.executable = e;
        }

        /**
         * Runs on the draining thread, which the Future records as the task's thread.
         */
        final void runOn(Thread t) {
            execute(t, executable);
        }
    }

    /** Runs queued tasks one after another on a pool thread,
      * entering itself into the global ThreadPool as the task
      * that drains the queue. */
    static class QueuedExecutor extends Executor implements Executable {
        QueuedTask tail, head;

        private synchronized QueuedTask dequeue() {
            QueuedTask task = head;
            if (task != null) {
                if ((head = task.next) == null) tail = null; else head.previous = null;
            }
            return task;
        }

        /**
         * Only the submission that finds the queue empty hands this executor to the pool; later
         * ones just append behind the tail.
         */
        public Future execute(Executable e) {
            QueuedTask qt;
            synchronized (this) {
                qt = new QueuedTask(e);

                if (head == null) {
                    head = tail = qt;
                    threadPool.execute(this);
                } else {
                    qt.previous = tail;
                    tail = tail.next = qt;
                }
            }
            return qt;
        }

        boolean draining;
        public void execute(Future f) {
            QueuedTask qt;
            Thread t = f.getThread();

            synchronized (this) {
                // The draining flag keeps a second pool submission from draining at the same time;
                // that extra submission returns at once.
                if (draining) return;
                draining = true;
            }
            try {
                while ((qt = dequeue()) != null) {
                    qt.runOn(t);
                }
            } finally {
                synchronized (this) {
                    draining = false;
                    // Rechecks the queue because a task added after the loop found it empty may
                    // have had its submission rejected by the flag.
                    if (head != null) threadPool.execute(this);
                }
            }
        }
    }

    /**
     * Starts itself in the constructor and then waits, holding its own monitor, for assign to hand
     * it a task.
     */
    static class PoolThread extends Thread {

        PoolThread nextIdle;
        ThreadPool owner;
        Executable task;
        Future future;

        PoolThread(ThreadPool owner) {
            this.owner = owner; 
            setDaemon(true);
            start();
        }

        private synchronized void assign(Executable task, Future f) {
            this.task = task;
            this.future = f;
            notify();
        }

        boolean stopped;
        /**
         * The loop runs while holding the thread's monitor, so assign blocks until the thread is
         * back in wait().
         */
        public synchronized void run() {
            for (;;) {
                if (owner == null) break;
                // An interrupt or a spurious wakeup keeps an idle thread waiting.
                while (task == null && owner != null) {
                    try {
                        wait();
                    } catch (InterruptedException ie) {
                    }
                }
                // Leaving the wait with no task means detach cleared the owner, so the thread
                // ends.
                if (task == null) break;
                try {
                    future.execute(this, task);
                } finally {
                    // Release runs even if the task throws, so the thread either rejoins the idle
                    // list or loses its owner and ends at the top of the loop.
                    owner.release(this);
                }
            }
        }

        /**
         * Clears the owner and wakes the waiting thread so it ends; the returned link lets
         * clearIdle walk the idle list.
         */
        final synchronized PoolThread detach() {
            owner = null;
            notify();
            return nextIdle;
        }
    }

    static class ThreadPool extends Executor {

        PoolThread idleHead;

        int maxSize;
        int idleCount, createdCount;

        ThreadPool(int maxSize) {
            this.maxSize = maxSize;
        }

        protected void finalize() throws Throwable {
            super.finalize();
            clearIdle();
        }

        final synchronized void clearIdle() {
            while (idleHead != null) {
                idleHead = idleHead.detach();
            }
            idleCount = createdCount = 0;
        }

        private synchronized PoolThread acquire() {
            // The count rises on every acquire, so every 1001st acquire discards all idle threads
            // and resets both counts.
            if (++createdCount > 1000) {
                clearIdle();
            }

            if (idleHead == null) {
                return new PoolThread(this);
            } else try {
                idleCount--;
                return idleHead;
            } finally {
                idleHead = idleHead.nextIdle;
            }
        }

        private synchronized void release(PoolThread thread) {
            // With idleCount at maxSize, the thread loses its owner and ends instead of being
            // kept; with maxSize 0 no thread is ever reused.
            if (idleCount < maxSize) {
                thread.nextIdle = idleHead;
                idleHead = thread;
                idleCount++;

                thread.task = null;
                thread.future = null;
            } else {
                thread.owner = null;
            }
        }

        /**
         * acquire and assign run outside the pool lock, so assign's wait on a busy thread does not
         * block other callers of the pool.
         */
        public Future execute(Executable e) {
            Future future = new Future();
            acquire().assign(e, future);
            return future;
        }
    }

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_ERR = 2;

    static final ThreadLocal FUTURE = new ThreadLocal();
    static final ThreadPool threadPool = new ThreadPool(8);

    /** Runs each Executable on a Thread taken from the Pool. */
    public static final Executor Pool = threadPool;

    /** Runs Executables one after another on the Pool. */
    public static final Executor DefaultQueue = newQueuedExecutor();

    /** Runs each Executable directly on the calling Thread. */
    public static final Executor Default = new Executor() {
        // The task runs before this returns, so the Future already holds its outcome.
        public Future execute(Executable e) {
            Future f = new Future();
            f.execute(Thread.currentThread(), e);
            return f;
        }
    };

    public static int getMaxPoolSize() {
        return threadPool.maxSize;
    }

    public static void setMaxPoolSize(int size) {
        synchronized (threadPool) {
            // Clamps to 0 through 256: 1000 becomes 256 and -5 becomes 0.
            threadPool.maxSize = Math.min(256, Math.max(0, size));
        }
    }
}
