/*
 * Growable in-memory byte buffer implementing ObjectOutput. Every write method appends at position
 * and calls ensureCapacity first when the bytes would not fit; the result is read back through
 * getData with getLength, toByteArray or writeTo. Besides the big-endian DataOutput encodings it
 * writes compact formats of its own: variable-length integers (writeVI, writeVLong, writeUInt),
 * length-prefixed strings (writeString, writeByteString) and fixed 3, 5, 6 and 7 byte integers.
 * writeVI's format is also the length prefix used by writeByteString, writeObject and
 * writeByteArray. seek and reset move position or swap in another array, so callers can rewrite
 * earlier bytes or reuse a buffer.
 */
package com.britelin.util.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;

public class Output implements ObjectOutput {

  /**
   * Starts with a 1024-byte buffer and nothing written.
   */
  public Output() {
    capacity = 0x400;
    buffer = new byte[capacity];
  }

  /**
   * Adopts the array and writes from offset 0 over its contents; once it fills, a larger copy
   * replaces it.
   */
  public Output(byte bytes[]) {
    buffer = bytes;
    capacity = buffer.length;
  }

  /**
   * Adopts the array with its first length bytes counted as already written, so new writes append
   * after them.
   */
  public Output(byte bytes[], int length) {
    buffer = bytes;
    capacity = buffer.length;
    position = length;
  }

  /**
   * length is the initial capacity, not a count of written bytes; 0 is allowed because the first
   * write grows the buffer.
   */
  public Output(int length) {
    capacity = length;
    buffer = new byte[length];
  }

  public final void write(byte bytes[]) throws IOException {
    write(bytes, 0, bytes.length);
  }

  public final void write(byte bytes[], int offset, int length) throws IOException {
    // Grows only when the chunk would run past the end; ensureCapacity's headroom then makes the
    // copy fit.
    if (position + length>buffer.length) {
      ensureCapacity(position+length);
    }
    System.arraycopy(bytes, offset, buffer, position, length);
    position += length;
  }

  public final void write(int value) throws IOException {
    // position == capacity means the buffer is full; ensureCapacity leaves at least 3 bytes beyond
    // the request, so asking for position still makes room for this byte.
    if (position == capacity) {
      ensureCapacity(position);
    }
    buffer[position++] = (byte) value;
  }

  public final void writeByte(int value) throws IOException {
    write(value);
  }

  public final void writeBoolean(boolean value) throws IOException {
    if (position == capacity) {
      ensureCapacity(position+1);
    }
    // One byte per boolean: 1 for true, 0 for false.
    buffer[position++] = value ? (byte) 1 : (byte) 0;
  }

  public final void writeBytes(String value) throws IOException {
    int len = value.length();
    if (position + len >= capacity) {
      ensureCapacity(position+len);
    }
    for (int i = 0; i < len; i++) {
      // Keeps only the low 8 bits of each char, so U+0141 is written as 0x41.
      buffer[position++] = (byte) (0xff & value.charAt(i));
    }
  }

  public final void writeChar(int value) throws IOException {
    if (position + 1 >= capacity) {
      ensureCapacity(position+2);
    }
    // High byte first: 0x1234 is written as 0x12, 0x34.
    buffer[position++] = (byte) (0xff & (value >> 8));
    buffer[position++] = (byte) (0xff & value);
  }

  public final void writeChars(String value) throws IOException {
    int len = value.length();
    if (position + 2 * len >= capacity) {
      ensureCapacity(position+2*len);
    }
    for (int i = 0; i < len; i++) {
      char c = value.charAt(i);
      buffer[position++] = (byte) (0xff & (c >> 8));
      buffer[position++] = (byte) (0xff & c);
    }
  }

  public final void writeDouble(double value) throws IOException {
    writeLong(Double.doubleToLongBits(value));
  }

  public final void writeFloat(float value) throws IOException {
    writeInt(Float.floatToIntBits(value));
  }

  public final void writeInt(int value) throws IOException {
    // position + 3 >= capacity is true exactly when fewer than 4 bytes remain; writeLong uses the
    // same test with 7 and 8.
    if (position + 3 >= capacity) {
      ensureCapacity(position+4);
    }
    // Big-endian: 0x01020304 becomes 01 02 03 04.
    buffer[position++] = (byte) (0xFF & (value >>> 24));
    buffer[position++] = (byte) (0xFF & (value >>> 16));
    buffer[position++] = (byte) (0xFF & (value >>> 8));
    buffer[position++] = (byte) (0xFF & (value >>> 0));
  }

  public final void writeLong(long value) throws IOException {
    if (position + 7 >= capacity) {
      ensureCapacity(position+8);
    }
    buffer[position++] = (byte) (0xFF & (value >>> 56));
    buffer[position++] = (byte) (0xFF & (value >>> 48));
    buffer[position++] = (byte) (0xFF & (value >>> 40));
    buffer[position++] = (byte) (0xFF & (value >>> 32));
    buffer[position++] = (byte) (0xFF & (value >>> 24));
    buffer[position++] = (byte) (0xFF & (value >>> 16));
    buffer[position++] = (byte) (0xFF & (value >>> 8));
    buffer[position++] = (byte) (0xFF & (value >>> 0));
  }

  public final void writeShort(int value) throws IOException {
    // Only position+1 is requested, but ensureCapacity's 3 spare bytes cover the second byte.
    if (position + 1 >= capacity) {
      ensureCapacity(position+1);
    }
    buffer[position++] = (byte) (0xFF & (value >> 8));
    buffer[position++] = (byte) (0xFF & value);
  }

  /**
   * The header's first byte gives the header width in bits 0x30 (0x00 one byte, 0x10 two, 0x20
   * three, 0x30 four) with the top length bits below them, and its 0x40 or 0x80 bit names the
   * character encoding chosen afterwards.
   */
  public final void writeString(String value) throws IOException {
    int len = value.length();
    int start = position;
    // Reserve 4 bytes for the length header plus 2 bytes per character.
    if (start+4+len*2 >= capacity) {
        ensureCapacity(start+4+len*2);
    }
    // An empty string is one 0 byte: a one-byte header of length 0 and no flag.
    if (len==0) {
      buffer[position++]=0;
      return;
    }
    int pos = start;
    byte[] buf = this.buffer;
    // Length header
    if (len>0x0f) {
      if (len>0xfff) {
        if (len>0xfffff) {
          buf[pos++]=(byte) ((len >>> 24)+0x30);
          buf[pos++]=(byte) ((len >>> 16)&0xff);
          buf[pos++]=(byte) ((len >>> 8)&0xff);
          buf[pos++]=(byte) (len&0xff);
        } else {
          buf[pos++]=(byte) ((len >>> 16)+0x20);
          buf[pos++]=(byte) ((len >>> 8)&0xff);
          buf[pos++]=(byte) (len&0xff);
        }
      } else {
        buf[pos++]=(byte) ((len >>> 8)+0x10);
        buf[pos++]=(byte) (len&0xff);
      }
    } else {
      buf[pos++]=(byte) (len&0xff);
    }
    // Reserve starting point for actual data
    int dataStart = pos;

    // Each encoding attempt starts writing again at dataStart, so a dropped attempt is just
    // overwritten.
    int offs;
    char c;
    // Exit with 1 byte per character
    for (int i = 0;;) {
      // On the first char above 0xFF, offs is set to dataStart and the next loop re-encodes from
      // the first char.
      c = value.charAt(i++);
      if (c>0x0ff) {
        offs = dataStart;
        break;
      }
      buf[pos++]=(byte) c;
      if (i == len) {
        this.position = pos;
        return;
      }
    }
    // Exit with 1 or 2 bytes per character, flagged with 0x40 in the header
    for (int i = 0;;) {
      c = value.charAt(i++);
      if (c>0x7fff) {
        pos = dataStart;
        break;
      }
      // Chars 0x80 to 0x7FFF take two bytes with 0x80 set in the first as a marker, so 0x0141
      // becomes 0x81 0x41; a char above 0x7FFF can't carry the marker and falls through to the
      // third loop.
      if (c>0x7f) {
        buf[offs++]=(byte) (0x80 | (c >>> 8));
        buf[offs++]=(byte) (0xff & c);
      } else {
        buf[offs++]=(byte) c;
      }
      if (i == len) {
        // With len 5 the header byte becomes 0x45.
        buf[start] |= 0x40;
        this.position = offs;
        return;
      }
    }

    // Worst case: 2 bytes per character, flagged with 0x80 in the header.
    for (int i = 0; i < len; i++) {
      c = value.charAt(i);
      buf[pos++] = (byte) (c>>>8);
      buf[pos++] = (byte) (c & 0xff);
    }
    this.position=pos;
    // Setting the flag after the data is written is fine, because start still points at the
    // header's first byte.
    buf[start] |= 0x80;
  }

  /**
   * Anything that is not a String is cast to byte[], so any other type raises ClassCastException.
   */
  public final void writeByteString(Object value) throws IOException {
    if (value instanceof String) {
      writeByteString((String) value);
    } else {
      writeByteString((byte[]) value);
    }
  }

  public final void writeByteString(byte data[]) throws IOException {
    // A lone 0 byte is also exactly what writeVI(0) would write.
    if (data.length==0) {
      if (position == capacity) {
        ensureCapacity(position+1);
      }
      buffer[position++]=0;
      return;
    }
    writeVI(data.length);
    write(data);
  }

  /**
   * Encodes each char as 1 to 3 bytes of 7-bit groups, then prefixes the encoded byte count, not
   * the char count, with writeVI.
   */
  public final void writeByteString(String value) throws IOException {
    int len = value.length();
    if (len==0) {
      if (position == capacity) {
        ensureCapacity(position+1);
      }
      buffer[position++]=0;
      return;
    }

    int start = position;
    // Reserve 4 bytes for the length header plus up to 3 bytes per character.
    if (start+4+len*3 >= capacity) {
        ensureCapacity(start+4+len*3);
    }

    // Data is encoded 4 bytes past start, room for a writeVI header of up to 4 bytes, which covers
    // any byte count below 2^28.
    int pos = start;
    // Reserve space for length info
    pos += 4;
    byte[] buf = this.buffer;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);

      if (c > 0x7f) { // 7 bits per byte, the high bit marks a following byte
        // Example: 'é' (0xE9) becomes 0x81 0x69, and 0x4000 becomes 0x81 0x80 0x00.
        if (c > 0x3fff) {
          buf[pos++] = (byte) (0x80 | (c >> 14 & 0xff));
          buf[pos++] = (byte) (0x80 | (c >> 7 & 0xff));
          buf[pos++] = (byte) (c & 0x7f);
        } else {
          buf[pos++] = (byte) (0x80 | (c >> 7 & 0xff));
          buf[pos++] = (byte) (c & 0x7f);
        }
      } else {
        buf[pos++] = (byte) value.charAt(i);
      }
    }
    int newLen= pos-start-4;
    // writeVI writes the header at start and moves position past it; the reservation above already
    // leaves room for its 5 bytes, so it does not reallocate and buf stays the live array.
    writeVI(newLen);
    // When the header is shorter than 4 bytes, the data moves down to follow it, and
    // System.arraycopy handles the overlap: for 5 ASCII chars the header 0x05 sits at start and
    // the data moves from start+4 to start+1.
    if(start+4!=position) {
        System.arraycopy(buf, start+4, buf, position, newLen);
    }
    position += newLen;
  }

  /**
   * Produces the modified UTF-8 form that DataOutput defines: a 2-byte big-endian byte count, then
   * 1 to 3 bytes per char.
   */
  public final void writeUTF(String value) throws IOException {
    char[] chr = new char[value.length()];
    int len = 0;
    int off = 0;
    value.getChars(0, chr.length, chr, 0);

    for (int i = 0; i < chr.length; i++) {
      final char c = chr[i];
      // Char 0 fails this test and takes the 2-byte branch (0xC0 0x80), so the text bytes contain
      // no zero; surrogate chars are encoded one at a time, 3 bytes each.
      if ((c >= 0x0001) && (c <= 0x007F)) {
        len++;
      } else if (c > 0x07FF) {
        len += 3;
      } else {
        len += 2;
      }
    }
    // The check runs before anything is appended, so a string that is too long leaves the buffer
    // unchanged.
    if (len > 65535) {
      throw new UTFDataFormatException();
    }
    byte[] bt = new byte[len + 2];
    bt[off++] = (byte) ((len >>> 8) & 0xFF);
    bt[off++] = (byte) ((len >>> 0) & 0xFF);

    for (int i = 0; i < chr.length; i++) {
      final char c = chr[i];
      if ((c >= 0x0001) && (c <= 0x007F)) {
        bt[off++] = (byte) c;
      } else if (c > 0x07FF) {
        bt[off++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
        bt[off++] = (byte) (0x80 | ((c >> 6) & 0x3F));
        bt[off++] = (byte) (0x80 | ((c >> 0) & 0x3F));
      } else {
        bt[off++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
        bt[off++] = (byte) (0x80 | ((c >> 0) & 0x3F));
      }
    }
    write(bt);
  }

  /**
   * Nothing to release or flush; the bytes stay in buffer until read out.
   */
  public void close() throws IOException {

  }

  public void flush() throws IOException {

  }

  /**
   * Serializes obj with standard Java serialization into a separate array, then appends it with a
   * writeVI length prefix so a reader can find where the object ends.
   */
  public final void writeObject(Object obj) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream oOut = new ObjectOutputStream(out);
    oOut.writeObject(obj);
    oOut.close();
    byte[] bt = out.toByteArray();
    writeVI(bt.length);
    write(bt, 0, bt.length);
  }

  public final void writeU1(int n) throws IOException {
    write(n);
  }

  public final void writeU2(int n) throws IOException {
    this.writeShort(n);
  }

  /**
   * Low 24 bits, big-endian; higher bits of n are dropped.
   */
  public final void writeU3(int n) throws IOException {
    if (position + 2 >= capacity) {
      ensureCapacity(position+3);
    }
    buffer[position++] = (byte) (0xFF & (n >>> 16));
    buffer[position++] = (byte) (0xFF & (n >>> 8));
    buffer[position++] = (byte) (0xFF & (n >>> 0));
  }

  public final void writeUL5(long value) throws IOException {
    if (position + 4 >= capacity) {
      ensureCapacity(position+5);
    }
    // Low 40 bits, big-endian: 0x0102030405L becomes 01 02 03 04 05; writeUL6 and writeUL7 do the
    // same with 48 and 56 bits.
    buffer[position++] = (byte) (0xFF & (value >>> 32));
    buffer[position++] = (byte) (0xFF & (value >>> 24));
    buffer[position++] = (byte) (0xFF & (value >>> 16));
    buffer[position++] = (byte) (0xFF & (value >>> 8));
    buffer[position++] = (byte) (0xFF & (value >>> 0));
  }

  public final void writeUL6(long value) throws IOException {
    if (position + 5 >= capacity) {
      ensureCapacity(position+6);
    }
    buffer[position++] = (byte) (0xFF & (value >>> 40));
    buffer[position++] = (byte) (0xFF & (value >>> 32));
    buffer[position++] = (byte) (0xFF & (value >>> 24));
    buffer[position++] = (byte) (0xFF & (value >>> 16));
    buffer[position++] = (byte) (0xFF & (value >>> 8));
    buffer[position++] = (byte) (0xFF & (value >>> 0));
  }

  public final void writeUL7(long value) throws IOException {
    if (position + 6 >= capacity) {
      ensureCapacity(position+7);
    }
    buffer[position++] = (byte) (0xFF & (value >>> 48));
    buffer[position++] = (byte) (0xFF & (value >>> 40));
    buffer[position++] = (byte) (0xFF & (value >>> 32));
    buffer[position++] = (byte) (0xFF & (value >>> 24));
    buffer[position++] = (byte) (0xFF & (value >>> 16));
    buffer[position++] = (byte) (0xFF & (value >>> 8));
    buffer[position++] = (byte) (0xFF & (value >>> 0));
  }

  /**
   * New size is 3 plus the larger of one and a half times the capacity and the request, with all
   * old bytes copied over: capacity 1024 asked for 1030 becomes 1539.
   */
  final void ensureCapacity(int requestedCapacity) {
    requestedCapacity=3+Math.max((capacity*3)/2, requestedCapacity);
    byte[] tmp=new byte[requestedCapacity];
    System.arraycopy(this.buffer,0, tmp,0, this.buffer.length);
    this.buffer=tmp;
    this.capacity=requestedCapacity;
  }

  public final void writeUInt(int v) throws IOException {
    int pos=position;
    if (pos+4 >= capacity) {
      ensureCapacity(pos+4);
    }
    byte[] buf = this.buffer;
    // The two low bits of the first byte give the number of following bytes.
    if(v<=0x0000003f) { // up to 6 bits
      buf[pos++]=(byte) (( v<<2      )&0xff); // ******00
    } else if(v<=0x00003fff) { // up to 14 bits
      buf[pos++]=(byte) (( v<<2 | 0x01)&0xff); // ******01
      buf[pos++]=(byte) (( v >>> 6   )&0xff);
   } else if(v<=0x003fffff) { // up to 22 bits
      buf[pos++]=(byte) (( v<<2 | 0x02)&0xff); // ******10
      buf[pos++]=(byte) (( v >>> 6   )&0xff);
      buf[pos++]=(byte) (( v >>> 14  )&0xff);
    } else { // up to 30 bits
      buf[pos++]=(byte) (( v<<2 | 0x03)&0xff); // ******11
      buf[pos++]=(byte) (( v >>> 6   )&0xff);
      buf[pos++]=(byte) (( v >>> 14  )&0xff);
      buf[pos++]=(byte) (( v >>> 22  )&0xff);
    }
    position=pos;
  }

  public final void writeVI(int v) throws IOException {
    if (position + 5 >= capacity) {
      ensureCapacity(position+5);
    }
    // 7 bits per byte, most significant group first;
    // every byte but the last has its high bit set.

    int w=v;
    int sh=7;
    // Counts 7-bit groups by shifting a copy: for 300 one shift leaves 2 and the next leaves 0, so
    // sh ends at 14 and the output is 0x82, 0x2C. Unsigned shifts make any negative int take five
    // bytes.
    while ((w>>>=7)!=0) {
      sh+=7;
    }
    while ((sh-=7)>0) {
      buffer[position++]=(byte) (0x80|((v >>> sh)&0x7f));
    }
    buffer[position++]=(byte) (v&0x7f);
  }

  public final void writeVLong(long v) throws IOException {
    if (position + 9 >= capacity) {
      ensureCapacity(position+9);
    }
    // 7 bits per byte, most significant group first;
    // every byte but the last has its high bit set.
    long w=v;
    int sh=7;
    // Same scheme for long; any negative value takes ten bytes.
    while ((w>>>=7)!=0) {
      sh+=7;
    }
    while ((sh-=7)>0) {
      buffer[position++]=(byte) (0x80l+((v >>> sh)&0x7fl));
    }
    buffer[position++]=(byte) (v & 0x7fl);
  }

  public final void writeByteArray(byte[] data) throws IOException {
    writeByteArray(data, 0, data.length);
  }

  public final void writeByteArray(byte[] data, int off, int len) throws IOException {
    // Reserves room for the slice plus writeVI's 5-byte maximum up front, so neither writeVI nor
    // the copy has to grow the buffer again.
    if (position + len + 5 >= capacity) {
      ensureCapacity(position+len+5);
    }
    writeVI(len);
    System.arraycopy(data, off, buffer, position, len);
    position += len;
  }

// ***** AUXILIARY **********************************************************************************************************>

  final static char[] charTable = new char[0x100];


// ***** MANUAL MANAGEMENT **************************************************************************************************>

  public final byte[] getData() {
    // Returns the live array, not a copy; only the first getLength() bytes are written, and a
    // later growth replaces the array, leaving this reference stale.
    return buffer;
  }

  public final int getLength() {
    return position;
  }

  public final void seek(int p) {
    // No bounds check. Later writes overwrite from p, and getLength and toByteArray then report
    // only up to p.
    position=p;
  }

  public final int getPointer() {
    return position;
  }

  public final void reset(byte[] data, int length) {
    // Works like the two-argument constructor: data becomes the buffer with length bytes counted
    // as written.
    buffer=data;
    position=length;
    capacity=buffer.length;
  }

  public final byte[] toByteArray() {
    // Copies exactly the written bytes into a new array.
    byte[] tmp=new byte[position];
    System.arraycopy(buffer, 0, tmp, 0, position);
    return tmp;
  }

  public final void writeTo(DataOutput output) throws IOException {
    output.write(buffer, 0, position);
  }

  /**
   * buffer holds the written bytes in [0, position); capacity mirrors buffer.length, kept equal by
   * each constructor, reset and ensureCapacity.
   */
  byte[] buffer;
  int position;
  int capacity;

// ***** END ****************************************************************************************************************<

}
