/*
 * Hands out temp files inside a per-process session directory, which getSessionDir creates on
 * first use under a lock file shared with other processes. A Cron job, set up when the class
 * loads, refreshes that directory's modification time on each run. Every fifth run it deletes
 * britelin_ directories left unmodified for over a minute, and each run retries the files queued
 * by delete. delete only queues a file; flushPendingDeletes keeps any file it fails to remove for
 * the next run.
 */
package com.britelin.util.io;

import com.britelin.util.Cron;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps one temp directory per process, britelin_N under java.io.tmpdir, plus a background job
 * that keeps it marked live and removes stale ones.
 */
public class TempFileManager {

  public static File createTempFile(String prefix, String suffix) throws IOException {
    // The first call creates the session directory.
    return File.createTempFile(prefix, suffix, getSessionDir());
  }

  static final File tempDir=new File(System.getProperty("java.io.tmpdir"));

  static final File lockFile=new File(tempDir,"britelin.lock");
  static File sessionDir;
  static ArrayList pendingDeletes=new ArrayList();

  static {
    try {
      new Cron.Job("TempFile Deletion Observer", 30000L) {
        public void execute() throws Throwable {
          TempFileManager.getSessionDir().setLastModified(System.currentTimeMillis());
          // ticks starts at 0, so the first run and every fifth one after it clean stale sessions.
          if(ticks++%5==0) {
            TempFileManager.cleanStaleSessions();
          }
          TempFileManager.flushPendingDeletes();
        }
        int ticks;
      };
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Rethrows any throwable unchanged, checked or not.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static void acquireLock() throws IOException {
    do {
      // A lock file older than 10 seconds counts as abandoned and is replaced; createNewFile
      // succeeds for only one of several racing creators, and the others loop again.
      if(!lockFile.exists()||lockFile.lastModified()+10000<System.currentTimeMillis()) {
        lockFile.delete();
        if(lockFile.createNewFile()) {
          break;
        }
        continue;
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException ie) {
        // ignore
      }
    } while (true);
  }

  static void releaseLock() {
    lockFile.delete();
  }

  static synchronized File getSessionDir() throws IOException {
    if(sessionDir==null) {
      // The lock file guards against concurrent creation of a session directory.
      acquireLock();
      try {
        int n=1;
        do {
          // Takes the lowest N whose britelin_N does not yet exist.
          sessionDir=new File(tempDir,"britelin_"+n++);
        } while (sessionDir.exists());
        sessionDir.mkdir();
      } finally {
        releaseLock();
      }
    }
    return sessionDir;
  }

  public static synchronized void delete(File file) {
    pendingDeletes.add(file);
  }

  static void deleteRecursive(File file) {
    if(file==null) {
      return;
    }
    if(file.isDirectory()) {
      File[] c=file.listFiles();
      if(c!=null) {
        for(int i=0;i<c.length;i++) {
          deleteRecursive(c[i]);
        }
      }
    }
    file.delete();
  }

  static void cleanStaleSessions() {
    long time=System.currentTimeMillis();
    File[] files=tempDir.listFiles();
    if(files!=null) {
      for(int i=0;i<files.length;i++) {
        File file=files[i];
        // A session whose job is running keeps its directory recent by touching it, so only
        // directories idle for 60000 ms are removed.
        if(file!=null&&file.isDirectory()&&file.getName().startsWith("britelin_")&&file.lastModified()+60000<time) {
          deleteRecursive(file);
        }
      }
    }
  }

  static synchronized void flushPendingDeletes() {
    ArrayList list=new ArrayList();
    for(int i=0;i<pendingDeletes.size();i++) {
      File file=(File) pendingDeletes.get(i);
      // A file that no longer exists counts as deleted and leaves the queue; one that fails to
      // delete is kept for the next run.
      if(file.exists()) {
        if(!file.delete()) {
          list.add(file);
          continue;
        }
      }
      System.out.println("Deleted: "+file);
    }
    pendingDeletes=list;
  }
}
