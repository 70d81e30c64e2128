/*
 * Exercises runtime utilities through JUnit: a category logger whose children inherit level and
 * handler from a dotted parent name, a second logger with console and file sinks, executors that
 * return futures, a guarded group with a cron job, and date-time serialization. Each test builds
 * its own objects and checks them only through their public results. Log files go into the
 * temporary folder, so nothing is left in the working directory.
 */
package com.britelin.util;

import static org.junit.Assert.*;

import com.britelin.util.logging.DefaultLogHandler;
import com.britelin.util.logging.LogFileHandler;
import com.britelin.util.logging.Logger;

import java.io.File;
import java.io.StringWriter;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeTest {

    /**
     * JUnit gives each test method a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loggerCategoriesLevelsAndHandlers() throws Exception {
        StringWriter out = new StringWriter(), err = new StringWriter();
        Logger parent = Logger.getLogger("test.app");
        // The child's name extends the parent's by a dot and the child never gets its own level or
        // handler, so the asserts below expect both to be inherited.
        Logger child = Logger.getLogger("test.app.part");
        parent.setLogLevel(Logger.INFO);
        DefaultLogHandler handler = new DefaultLogHandler(out, err);
        handler.setShowingDate(false);
        parent.setLogHandler(handler);
        assertEquals(Logger.INFO, child.getLogLevel());
        assertSame(handler, child.getLogHandler());
        // DEBUG is below the INFO level set on the parent, so this line must not reach either
        // writer; the info line goes to the normal writer, and the error goes to the error writer
        // together with its cause's message.
        child.debug(null, "hidden", null);
        child.info(null, "shown", null);
        child.error(null, "failed", new RuntimeException("cause"));
        assertTrue(out.toString().contains("shown"));
        assertFalse(out.toString().contains("hidden"));
        assertTrue(err.toString().contains("failed"));
        assertTrue(err.toString().contains("cause"));

        File f = tmp.newFile("log.txt");
        LogFileHandler fileHandler = new LogFileHandler(f, false);
        // A handler set on the child replaces the inherited one, so this warning must reach the
        // file and not the parent handler's error writer.
        child.setLogHandler(fileHandler);
        child.warning(null, "to file", null);
        assertTrue(new String(java.nio.file.Files.readAllBytes(f.toPath())).contains("to file"));
        assertFalse(err.toString().contains("to file"));
    }

    @Test
    public void logger2SinksAndTraces() throws Exception {
        StringWriter w = new StringWriter();
        Logger2 log = new Logger2(w);
        log.setAutoFlush(true);
        // The options are bit flags, so label and trace formatting are combined with a bitwise or.
        log.setOptions(Logger2.ALL, Logger2.FORMAT_LABEL | Logger2.FORMAT_TRACE);
        log.message("plain");
        log.error(this, "broken", new IllegalStateException("deep"));
        assertTrue(w.toString().contains("plain"));
        assertTrue(w.toString().contains("broken"));
        // A fresh exception with the same class and message stands in for the logged one, and only
        // the trimmed first line of its trace text is compared.
        assertTrue(w.toString().contains(Services.stackTraceToString(new IllegalStateException("deep")).split("\n")[0].trim()));
        File f = new File(tmp.getRoot(), "l2.txt");
        log.setFile(f.getPath());
        log.warning("in file");
        // No file named after the sink string may appear, so that name is expected to select the
        // console rather than a path.
        log.setFileSink(Logger2.ALL, "#stdout");
        log.debug("to console");
        assertTrue(new String(java.nio.file.Files.readAllBytes(f.toPath())).contains("in file"));
        assertFalse(new File("#stdout").exists());
    }

    @Test
    public void executorsAndFutures() throws Exception {
        // Each run appends the buffer's current length under its lock, so five runs in any order
        // produce "01234"; the check proves that each task ran exactly once.
        final StringBuffer order = new StringBuffer();
        Executable append = new Executable() {
            public void execute(Future f) {
                synchronized (order) {
                    order.append(order.length());
                }
                f.setFinished("done");
            }
        };
        Future[] fs = new Future[5];
        for (int i = 0; i < fs.length; i++) fs[i] = Executor.DefaultQueue.execute(append);
        for (int i = 0; i < fs.length; i++) assertEquals("done", fs[i].waitForResult());
        assertEquals("01234", order.toString());

        Future pooled = Executor.Pool.execute(new Executable() {
            public void execute(Future f) {
                f.setError(new Exception("bad"));
            }
        });
        // A task that reports an error ends ABORTED, and its result is then null.
        assertEquals(Future.ABORTED, pooled.waitForOutcome());
        assertNull(pooled.waitForResult());
        final Thread caller = Thread.currentThread();
        Future direct = Executor.Default.execute(new Executable() {
            public void execute(Future f) {
                f.setFinished(f.getThread() == caller ? "here" : "elsewhere");
            }
        });
        // The status is read without waiting, and the task reports whether it saw the caller's
        // thread, so the default executor is expected to run the task inline.
        assertEquals(Future.FINISHED, direct.getActualStatus());
        assertEquals("here", direct.waitForResult());
        Future waiting = Executor.Pool.execute(new Executable() {
            public void execute(Future f) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                f.setFinished();
            }
        });
        // A 10 ms wait must time out and return PENDING while the task is still inside its 300 ms
        // sleep.
        assertEquals(Future.PENDING, waiting.waitForOutcome(10));
        assertTrue(waiting.waitUntilFinished());
        // This task leaves its pool thread's interrupt flag set, and the pool must still finish a
        // later task within 2000 ms.
        Executor.Pool.execute(new Executable() {
            public void execute(Future f) {
                Thread.currentThread().interrupt();
                f.setFinished();
            }
        }).waitForOutcome();
        Thread.sleep(100);
        assertEquals(Future.FINISHED, Executor.Pool.execute(append).waitForOutcome(2000));
    }

    @Test
    public void guardedGroupAndCron() throws Exception {
        final GuardedGroup group = new GuardedGroup();
        // The guard accepts tokens with an even hash code, so the token with hash code 1 fails
        // checkAll while the guard is in the group and passes once it is removed.
        GuardedGroup.Guard even = new GuardedGroup.Guard() {
            public boolean test(GuardedGroup.Token t) {
                return t.hashCode() % 2 == 0;
            }
        };
        GuardedGroup.Token odd = new GuardedGroup.Token() {
            public int hashCode() {
                return 1;
            }
        };
        group.add(even);
        assertFalse(group.checkAll(odd));
        group.remove(even);
        assertTrue(group.checkAll(odd));
        // awaitIdle waits until the one who entered has left
        group.enter();
        final boolean[] left = new boolean[1];
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                left[0] = true;
                group.exit();
            }
        }.start();
        group.awaitIdle();
        assertTrue(left[0]);
        // The turn that awaitIdle returns with is released here, in the same way as each waitFor
        // below.
        group.release();
        // waitFor returns holding the turn once the participant has left and the guard passes;
        // after release the next caller gets in
        group.add(even);
        group.enter();
        Thread waiting = new Thread() {
            public void run() {
                GuardedGroup.Token two = new GuardedGroup.Token() {
                    public int hashCode() {
                        return 2;
                    }
                };
                // Token 2 passes the even guard, so this first waitFor blocks only until the main
                // thread exits after about 100 ms; the second one finds the group free and returns
                // at once.
                group.waitFor(two);
                group.release();
                group.waitFor(two);
                group.release();
                group.enter();
            }
        };
        // As a daemon, a thread stuck in waitFor cannot keep the JVM alive; the join with a
        // timeout followed by isAlive turns a hang into a failure.
        waiting.setDaemon(true);
        waiting.start();
        Thread.sleep(100);
        group.exit();
        waiting.join(2000);
        assertFalse(waiting.isAlive());

        final int[] runs = new int[1];
        // The job is never started explicitly, so building it with a 50 ms period is expected to
        // schedule it; the loop waits up to 5 s for three runs and rechecks every 100 ms.
        Cron.Job job = new Cron.Job("test job", 50L) {
            public void execute() {
                synchronized (runs) {
                    runs[0]++;
                    runs.notifyAll();
                }
            }
        };
        synchronized (runs) {
            long end = System.currentTimeMillis() + 5000;
            while (runs[0] < 3 && System.currentTimeMillis() < end) runs.wait(100);
        }
        assertTrue(runs[0] >= 3);
        job.finish();
        // The 200 ms pause lets a run that was already underway finish; after that the count must
        // stay the same over the next 300 ms, which is six periods.
        Thread.sleep(200);
        int after;
        synchronized (runs) {
            after = runs[0];
        }
        Thread.sleep(300);
        assertEquals(after, runs[0]);
    }

    @Test
    public void dateTimes() {
        // Zero milliseconds print with no fraction; 500 ms past a whole second prints as ".5".
        assertEquals("1970-01-01T00:00:00", DateTime.serializeDateTime(0L));
        assertEquals("2024-02-29T13:14:15.5", DateTime.serializeDateTime(1709212455500L));
        // The dates cover the century leap rules: 1800, 1900 and 2100 are not leap years, 2000 is,
        // and 1900-03-01 follows a 28-day February; parsing in UTC makes each output end in ":00".
        String[] days = {"1900-02-28", "2100-02-28", "1800-02-28", "2000-02-29", "1900-03-01"};
        java.text.SimpleDateFormat parse = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        parse.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < days.length; i++) {
            String t = days[i] + "T00:00";
            try {
                assertEquals(t + ":00", DateTime.serializeDateTime(parse.parse(t)));
            } catch (java.text.ParseException e) {
                fail(t);
            }
        }
    }
}
