/*
 * Stores segments as a four-byte header followed by either a deflate stream or the raw bytes, and
 * reads them back. encodeBytes deflates into pooled 32 KB buffers and appends the result, falling
 * back to a zero header plus raw bytes when compression saves too little. readRange reads the
 * stored bytes, checks the header and inflates, and getSize answers from the header alone.
 * Deflaters, inflaters and buffers come from small static pools shared by all threads, each
 * guarded by its own array's lock.
 */
package com.britelin.ds.cachedfile;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Zip compression segment codec.
 */
class DeflateSegmentCodec extends SegmentAccess {
  
  /**
   * Each pool is a stack of at most five idle objects; acquire pops one or creates a new one, and
   * release drops the object when the stack is already full.
   */
  static final Deflater[] deflaterPool = new Deflater[5];
  static int deflaterPoolSize = 0;
  
  static final Inflater[] inflaterPool = new Inflater[5];
  static int inflaterPoolSize = 0;
  
  static final byte[][] bufferPool = new byte[5][];
  static int bufferPoolSize = 0;
  /**
   * Lengths below this size use pooled buffers; larger ones get exactly sized arrays that never
   * enter the pool.
   */
  static final int bufferSize = 32*1024;

  // zero size header marking an uncompressed segment
  static final byte[] headerBuffer = new byte[4];

  static Deflater acquireDeflater() {
    synchronized (deflaterPool) {
      if (deflaterPoolSize > 0) {
        return deflaterPool[--deflaterPoolSize];        
      } else {
        return new Deflater();
      }      
    }
  }
  
  static void releaseDeflater(Deflater deflater) {
    synchronized (deflaterPool) {
      if (deflaterPoolSize < deflaterPool.length) {
        deflaterPool[deflaterPoolSize++] = deflater;
        // The deflater is reset as it is pooled, so the next acquirer starts with no leftover
        // input or finished state.
        deflater.reset();
      }
    }
  }
  
  static Inflater acquireInflater() {
    synchronized (inflaterPool) {
      if (inflaterPoolSize > 0) {
        return inflaterPool[--inflaterPoolSize];        
      } else {
        return new Inflater();
      }      
    }
  }
  
  static void releaseInflater(Inflater inflater) {
    synchronized (inflaterPool) {
      if (inflaterPoolSize < inflaterPool.length) {
        inflaterPool[inflaterPoolSize++] = inflater;    
        inflater.reset();
      }
    }    
  }

  static byte[] acquireBuffer() {
    synchronized (bufferPool) {
      if (bufferPoolSize > 0) {
        return bufferPool[--bufferPoolSize];        
      } else {
        return new byte[bufferSize];
      }      
    }
  }
  
  static void releaseBuffer(byte[] buffer) {
    synchronized (bufferPool) {
      if (bufferPoolSize < bufferPool.length) {
        bufferPool[bufferPoolSize++] = buffer;        
      }
    }  
  }
  
  public DeflateSegmentCodec() {
  }

  int getZero() {
    return 1;
  }

  /**
   * Inflate a compressed segment.
   */
  public Input readRange(CachedFile file, long pos, int length) throws IOException {
    if (length == 0) {
      return new Input();
    }
    final byte[] eBytes;
    if (length < bufferSize) {
      eBytes = acquireBuffer(); 
    } else {
      eBytes = new byte[length]; 
    }
    file.readFully(pos, eBytes, 0, length);

    Input in = new Input(eBytes, length);
    // Reading the header advances past its four bytes, so a raw segment is returned positioned at
    // its body.
    final int size = in.readInt();
    if (size == 0) {
      // raw segment
      return in;  
    }
    
    final byte[] inflated;
    if (size < bufferSize) {
      inflated = acquireBuffer(); 
    } else {
      inflated = new byte[size]; 
    }
    
    // inflate bytes
    Inflater inflater = acquireInflater();
    inflater.setInput(eBytes, 4, length - 4);
    int n;
    try {
      // At most size bytes are inflated, so a short or malformed stream yields a smaller n or -1,
      // and the check below rejects it.
      n = inflater.inflate(inflated, 0, size);
    } catch (DataFormatException e) {
      n = -1;
    }
    releaseInflater(inflater);
    if (length < bufferSize) {
      releaseBuffer(eBytes);
    }
    // A corrupt or truncated segment is refused rather than returned in part.
    if (n != size) {
      throw new IOException("corrupt segment at " + pos);
    }
       
    // return data
    if (size < bufferSize) {
      // The close override returns the pooled output buffer; an Input that is never closed leaves
      // that buffer to the garbage collector.
      return new Input(inflated, size) {
        public void close() throws IOException {
          releaseBuffer(inflated);
        }
      };
    } else {
      return new Input(inflated, size);
    }
  }

  /**
   * The header holds the inflated size, or 0 before a raw segment.
   */
  int getSize(CachedFile file, long pos, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    int size = file.readBytes(pos, 4).readInt();
    // A raw body follows the zero header, so its size is the stored length minus four.
    return size == 0 ? length - 4 : size;
  }

  /**
   * Deflate a new segment.
   */
  public Extent encodeBytes(CachedFile file, byte[] bytes, int offset, int length) throws IOException {
    if (length == 0) return Extent.EMPTY;  // no header is written in that case

    // write header
    byte[] eBytes = acquireBuffer();
    Output out = new Output(eBytes);
    // The header carries the uncompressed length so readRange can size its output and check the
    // inflated count.
    out.writeInt(length);    

    // deflate array
    Deflater deflater = acquireDeflater();
    deflater.setInput(bytes, offset, length);
    deflater.finish();
    // A result shorter than bufferSize - 4 means the deflater finished within this first buffer.
    int n = deflater.deflate(eBytes, 4, bufferSize - 4);
    
    final long pos;
    final int eLength;

    if (n < bufferSize - 4) {  
      // The compressed body is kept only below about four fifths of the input: for length 1000, n
      // = 799 gives 999 < 1000 and is kept, while n = 800 is stored raw.
      if (n + length / 5 < length) {
        // compressed segment
        pos = file.append(eBytes, 0, n + 4);
        eLength = n + 4;
      } else {
        // segment too incompressible => uncompressed
        synchronized (file) {
          pos = file.append(headerBuffer, 0, headerBuffer.length);
          file.append(bytes, offset, length);
          eLength = length + headerBuffer.length;
        }          
      }
    } else {
      // output exceeds the first buffer => continue deflating behind it
      byte[] firstBytes = eBytes;
      eBytes = acquireBuffer();
      // Later chunks go into out after the header and the full first chunk, so out.getData() holds
      // one contiguous header plus deflated stream.
      out.seek(bufferSize);
      int total = n;        
      do {
        n = deflater.deflate(eBytes);
        total += n;
        out.write(eBytes, 0, n);
      } while (n == bufferSize);

      // write data
      if (total + length / 5 < length) {
        // write compressed segment
        pos = file.append(out.getData(), 0, total + 4);
        eLength = total + 4;
      } else {
        // segment too incompressible => uncompressed
        synchronized (file) {
          pos = file.append(headerBuffer, 0, headerBuffer.length);
          file.append(bytes, offset, length);
          eLength = length + headerBuffer.length;
        }
      }
      releaseBuffer(firstBytes);
    }
    releaseDeflater(deflater);
    releaseBuffer(eBytes);
    return new Extent(pos, eLength);
  }

}
