package com.britelin.util.io;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

/**
 * Big-endian byte buffer behind ObjectInput, the reading counterpart of Output. Bytes [0, length)
 * are the data; the array may be longer. A fixed-width read past the end throws EOFException,
 * read() returns -1 there.
 */
public class Input implements ObjectInput {

  public Input() {
    this(new byte[0], 0);
  }

  public Input(byte bytes[]) {
    this(bytes, bytes.length);
  }

  /**
   * Uses the given array without copying; only its first length bytes are data.
   */
  public Input(byte bytes[], int length) {
    buffer = bytes;
    this.length = length;
  }

  public final int read() {
    return position < length ? buffer[position++] & 0xff : -1;
  }

  public final int read(byte bytes[]) {
    return read(bytes, 0, bytes.length);
  }

  public final int read(byte bytes[], int offset, int len) {
    if (position >= length) {
      return len == 0 ? 0 : -1;
    }
    len = Math.min(len, length - position);
    System.arraycopy(buffer, position, bytes, offset, len);
    position += len;
    return len;
  }

  public final void readFully(byte bytes[]) throws IOException {
    readFully(bytes, 0, bytes.length);
  }

  public final void readFully(byte bytes[], int offset, int len) throws IOException {
    need(len);
    System.arraycopy(buffer, position, bytes, offset, len);
    position += len;
  }

  public final long skip(long n) {
    int k = (int) Math.max(0, Math.min(n, length - position));
    position += k;
    return k;
  }

  public final int skipBytes(int n) {
    return (int) skip(n);
  }

  public final int available() {
    return length - position;
  }

  public final boolean readBoolean() throws IOException {
    return readUnsignedByte() != 0;
  }

  public final byte readByte() throws IOException {
    return (byte) readUnsignedByte();
  }

  public final int readUnsignedByte() throws IOException {
    need(1);
    return buffer[position++] & 0xff;
  }

  public final short readShort() throws IOException {
    return (short) readU2();
  }

  public final int readUnsignedShort() throws IOException {
    return readU2();
  }

  public final char readChar() throws IOException {
    return (char) readU2();
  }

  public final int readU2() throws IOException {
    return (int) readBigEndian(2);
  }

  public final int readInt() throws IOException {
    return (int) readBigEndian(4);
  }

  public final long readLong() throws IOException {
    return readBigEndian(8);
  }

  public final long readUL6() throws IOException {
    return readBigEndian(6);
  }

  public final float readFloat() throws IOException {
    return Float.intBitsToFloat(readInt());
  }

  public final double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  /**
   * Reads what Output.writeUInt wrote: the low 2 bits of the first byte count the bytes that
   * follow.
   */
  public final int readUInt() throws IOException {
    int b0 = readUnsignedByte();
    int v = b0 >>> 2;
    for (int i = 0, n = b0 & 3; i < n; i++) {
      v |= readUnsignedByte() << (6 + 8 * i);
    }
    return v;
  }

  /**
   * Reads what Output.writeVI wrote: 7-bit groups, most significant first.
   */
  public final int readVI() throws IOException {
    return (int) readVL();
  }

  /**
   * Reads what Output.writeVLong wrote.
   */
  public final long readVL() throws IOException {
    long v = 0;
    int b;
    do {
      b = readUnsignedByte();
      v = (v << 7) | (b & 0x7f);
    } while ((b & 0x80) != 0);
    return v;
  }

  /**
   * Reads what Output.writeString wrote: bits 0x30 of the first byte count the extra length
   * bytes, 0x80 means two bytes a char, 0x40 one or two bytes a char.
   */
  public final String readString() throws IOException {
    int b0 = readUnsignedByte();
    int len = b0 & 0x0f;
    for (int i = (b0 >>> 4) & 3; i > 0; i--) {
      len = (len << 8) | readUnsignedByte();
    }
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) {
      int c = readUnsignedByte();
      if ((b0 & 0x80) != 0 || ((b0 & 0x40) != 0 && c > 0x7f)) {
        c = ((c & ((b0 & 0x80) != 0 ? 0xff : 0x7f)) << 8) | readUnsignedByte();
      }
      chars[i] = (char) c;
    }
    return new String(chars);
  }

  public final String readUTF() throws IOException {
    int len = readU2();
    need(len);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, position - 2, len + 2));
    position += len;
    return in.readUTF();
  }

  /**
   * Bytes up to the next '\n', each taken as a char, as DataInput.readLine does; null at the end.
   */
  public final String readLine() {
    if (position >= length) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (int c = read(); c != -1 && c != '\n'; c = read()) {
      if (c != '\r') {
        sb.append((char) c);
      }
    }
    return sb.toString();
  }

  /**
   * Reads what Output.writeObject wrote: a writeVI length, then a serialization stream.
   */
  public final Object readObject() throws ClassNotFoundException, IOException {
    int len = readVI();
    need(len);
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer, position, len));
    position += len;
    return in.readObject();
  }

  public final void seek(int p) {
    position = p;
  }

  public void close() throws IOException {

  }

  private final long readBigEndian(int n) throws IOException {
    need(n);
    long v = 0;
    for (int i = 0; i < n; i++) {
      v = (v << 8) | (buffer[position++] & 0xff);
    }
    return v;
  }

  private final void need(int n) throws EOFException {
    if (position + n > length) {
      throw new EOFException();
    }
  }

  byte[] buffer;
  int position;
  int length;

}
