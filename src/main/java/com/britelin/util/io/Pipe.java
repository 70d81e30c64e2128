/*
 * Hands bytes from a writing thread to a reading thread through one array split into two halves:
 * the OutputStream fills one half while the InputStream drains the other. When the writer's half
 * is full or the reader's is empty, that side calls awaitWrite or awaitRead on the shared Pipe
 * monitor. The first to arrive sets waiting and blocks; the second swaps both streams' bounds and
 * wakes it. Closing either stream sets closed and wakes any waiter; after the writer closes, the
 * reader still gets the partly filled half.
 */
package com.britelin.util.io;

import com.britelin.util.Executable;
import com.britelin.util.Executor;
import com.britelin.util.Future;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Pipe {
  static final class IS extends InputStream {
    /**
     * Returns at most what remains in the current half, so a read can return fewer bytes than len.
     */
    public final int read(byte[] b, int ofs, int len) throws IOException {
      if (position==limit) {
        if (pipe.awaitRead()) {
          return -1;
        }
      }
      int l=Math.min(len, limit-position);
      System.arraycopy(buffer, position, b, ofs, l);
      position+=l;
      return l;
    }
    public final int read() throws IOException {
      if (position==limit) {
        if (pipe.awaitRead()) {
          return -1;
        }
      }
      return 0xff&buffer[position++];
    }
    public void close() {
      closed=true;
      pipe.markClosed();
    }
    final Pipe pipe;
    byte[] buffer;
    int position, limit;
    boolean closed;
    /**
     * position and limit both start at size, so the first read finds nothing and waits for the
     * writer's first half.
     */
    IS(Pipe pipe) {
      this.pipe=pipe;
      buffer=pipe.buffer;
      position=pipe.size;
      limit=pipe.size;
    }
  }

  static final class OS extends OutputStream {
    /**
     * A write larger than the space left is split: each filled half is handed over through
     * awaitWrite before the rest is copied.
     */
    public final void write(byte[] buf, int ofs, int len) throws IOException {
      if (position==limit) {
        pipe.awaitWrite();
      }
      int l=limit-position;
      while (len>l) {
        System.arraycopy(buf, ofs, buffer, position, l);
        ofs+=l;
        len-=l;
        position=limit;
        pipe.awaitWrite();
        l=limit-position;
      }
      System.arraycopy(buf, ofs, buffer, position, len);
      position+=len;
    }
    public final void write(int b) throws IOException {
      if (position==limit) {
        pipe.awaitWrite();
      }
      buffer[position++]=(byte) b;
    }
    public void close() {
      closed=true;
      pipe.markClosed();
    }
    final Pipe pipe;
    byte[] buffer;
    int position, limit;
    boolean closed;
    OS(Pipe pipe) {
      this.pipe=pipe;
      buffer=pipe.buffer;
      // The writer starts in [0, half).
      limit=pipe.half;
    }
  }

  final synchronized boolean awaitRead() throws IOException {
    if (inputStream.closed) {
      throw new IOException("Stream Closed!");
    }
    // After close the reader gets what the writer left in its half. outputStream.position is then
    // set to the start of that half, so this and every later call report end of stream.
    if (closed) {
      // start is the beginning of the writer's current half, told apart by its limit.
      int start=outputStream.limit==half ? 0 : half;
      if (outputStream.position==start) {
        return true;
      }
      inputStream.limit=outputStream.position;
      inputStream.position=start;
      outputStream.position=start;
      return false;
    }
    if (waiting) {
      waiting=false;
      // The writer waits only with a full half, so the reader takes that whole half and the writer
      // moves to the one just drained: with size 16, a reader done with [8,16) reads [0,8) while
      // the writer fills [8,16).
      if (inputStream.limit==size) {
        inputStream.position=0;
        inputStream.limit=outputStream.position=half;
        outputStream.limit=size;
      } else {
        outputStream.position=0;
        inputStream.position=outputStream.limit=half;
        inputStream.limit=size;
      }
      notify();
    } else {
      waiting=true;
      try {
        // An interrupt is swallowed and treated like a wakeup.
        wait();
      } catch (InterruptedException ie) { }
      // Woken by a close rather than by a swap: take what the writer left.
      if (closed && inputStream.position==inputStream.limit) {
        return awaitRead();
      }
    }
    return false;
  }

  final synchronized void awaitWrite() throws IOException {
    if (closed) {
      throw new IOException("Stream Closed!");
    }
    if (waiting) {
      waiting=false;
      // Mirror of the swap in awaitRead: the writer's full half becomes readable and the writer
      // moves to the half the reader emptied.
      if (outputStream.limit==size) {
        outputStream.position=0;
        inputStream.position=outputStream.limit=half;
        inputStream.limit=size;
      } else {
        inputStream.position=0;
        inputStream.limit=outputStream.position=half;
        outputStream.limit=size;
      }
      notify();
      waiting=false;
    } else {
      waiting=true;
      try {
        wait();
      } catch (InterruptedException ie) { }
      // A close during the wait ends writing with an IOException.
      if (closed) {
        throw new IOException("Stream Closed!");
      }
    }
  }

  final synchronized void markClosed() {
    closed=true;
    notifyAll();
  }

  public Pipe(int size) {
    buffer=new byte[size];
    // With an odd size the second half, [half, size), is one byte longer.
    this.half=size>>1;
    this.size=size;
    inputStream=new IS(this);
    outputStream=new OS(this);
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public OutputStream getOutputStream() {
    return outputStream;
  }

  final byte[] buffer;
  final int half, size;
  final IS inputStream;
  final OS outputStream;
  boolean closed, waiting;

  /**
   * Throughput check: a pool task writes 0x100000 chunks of 0x3C00 bytes and closes, while this
   * thread reads to end of stream, then prints the read count and elapsed milliseconds.
   */
  public static void main(String[] args) throws Exception {
    long t=System.currentTimeMillis();
    final Pipe pipe=new Pipe(0x10000);
    Executor.Pool.execute(new Executable() {
      public void execute(Future future) {
        try {
          OutputStream out=pipe.getOutputStream();
          byte[] b=new byte[0x3c00];
          int end=0x100000;
          for(int i=0;i<end;i++) {
            out.write(b, 0, b.length);
          }
          out.close();
          future.setFinished();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    });
    InputStream in=pipe.getInputStream();
    byte[] b=new byte[0x3c00];
    int count=0;
    while(in.read(b)>=0) {
      count++;
    }
    System.out.println(count);
    t=System.currentTimeMillis()-t;
    System.out.println(t);
  }
}
