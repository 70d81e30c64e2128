/*
 * Exercises the I/O helpers: counting wrappers on streams and readers, a buffered reader over
 * sources that give little per call or fail at the end, a bounded pipe shared between a writer
 * thread and a reader, IoUtils helpers for files and text, managed temporary files, and the
 * mapping between encoding names. Each test builds its own sources and files in a temporary folder
 * and checks the data that comes out against the data that went in.
 */
package com.britelin.util.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class StreamsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Cycles through a to z, so text(28) is the alphabet followed by "ab"; all of it is ASCII, so
     * getBytes yields one byte per char.
     */
    static String text(int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) sb.append((char) ('a' + i % 26));
        return sb.toString();
    }

    @Test
    public void countingStreamsCountWhatPassed() throws Exception {
        CountingInputStream in = new CountingInputStream(new ByteArrayInputStream(new byte[10]));
        byte[] b = new byte[8];
        // Ten bytes arrive through an 8-byte buffer as 8 and then 2, and the final -1 must not
        // change the count.
        while (in.read(b, 0, b.length) >= 0) {
        }
        assertEquals(10, in.getCount());
        CountingInputStream single = new CountingInputStream(new ByteArrayInputStream(new byte[3]));
        while (single.read() >= 0) {
        }
        assertEquals(3, single.getCount());
        CountingReader r = new CountingReader(new StringReader("hello"));
        char[] c = new char[4];
        while (r.read(c, 0, c.length) >= 0) {
        }
        // Five chars are read and the count is expected to be twice that, 10.
        assertEquals(2 * 5, r.getCount());
        CountingOutputStream out = new CountingOutputStream(new ByteArrayOutputStream());
        out.write(new byte[3]);
        out.write(1);
        // An array write counts its length, 3, and a single-byte write counts 1.
        assertEquals(4, out.getCount());
    }

    /** Hands out at most 100 chars a call, then fails if asked. */
    static class SlowReader extends StringReader {
        final boolean fail;
        SlowReader(String s, boolean fail) {
            super(s);
            this.fail = fail;
        }
        public int read(char[] b, int off, int len) throws IOException {
            // With at most 100 chars per call, 20000 chars need at least 200 reads of the source.
            int n = super.read(b, off, Math.min(len, 100));
            // The error comes only after every char has been handed out, so the reader must
            // deliver the data and then pass this exception on with its message intact.
            if (n < 0 && fail) throw new IOException("broken source");
            return n;
        }
    }

    static String readAll(Reader r) throws IOException {
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[3000];
        for (int n; (n = r.read(buf, 0, buf.length)) >= 0; ) sb.append(buf, 0, n);
        r.close();
        return sb.toString();
    }

    @Test
    public void fastBufferedReaderDeliversTheWholeInput() throws Exception {
        String s = text(20000);
        assertEquals(s, readAll(new FastBufferedReader(new StringReader(s))));
        assertEquals(s, readAll(new FastBufferedReader(new SlowReader(s, false))));
        FastBufferedReader r = new FastBufferedReader(new SlowReader(s, true));
        try {
            readAll(r);
            fail();
        } catch (IOException e) {
            assertEquals("broken source", e.getMessage());
        }
    }

    /**
     * The writer thread sends all the data and closes; the reader takes 7-byte chunks until -1 and
     * must get -1 again afterwards. With readerFirst, the writer's 100 ms sleep leaves the reader
     * waiting on an empty pipe. Writer exceptions are only printed, but short data then fails the
     * array compare.
     */
    static byte[] pipe(final int size, final byte[] data, final boolean readerFirst) throws Exception {
        final Pipe pipe = new Pipe(size);
        Thread writer = new Thread() {
            public void run() {
                try {
                    if (readerFirst) Thread.sleep(100);
                    OutputStream out = pipe.getOutputStream();
                    out.write(data, 0, data.length);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        writer.start();
        InputStream in = pipe.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] b = new byte[7];
        for (int n; (n = in.read(b, 0, b.length)) >= 0; ) got.write(b, 0, n);
        assertEquals(-1, in.read());
        writer.join();
        return got.toByteArray();
    }

    @Test
    public void pipeCarriesEveryByteToTheEnd() throws Exception {
        byte[] data = text(1000).getBytes();
        // 1000 bytes through a pipe built with size 64 take about 16 fills, so writer and reader
        // must take turns many times.
        assertArrayEquals(data, pipe(64, data, false));
        assertArrayEquals(data, pipe(64, data, true));
        byte[] halfFull = text(32).getBytes();
        assertArrayEquals(halfFull, pipe(64, halfFull, true));
        assertArrayEquals(halfFull, pipe(64, halfFull, false));
        // With no data, the reader must see the end as soon as the writer closes.
        assertArrayEquals(new byte[0], pipe(64, new byte[0], true));
    }

    @Test
    public void ioUtilsReadsCopiesAndPipes() throws Exception {
        File f = tmp.newFile("t.txt");
        // The UTF-8 form of "grüß" is 6 bytes, because ü and ß take two bytes each, so the
        // read-back checks the decoding as well as the copy.
        IoUtils.pipe(new ByteArrayInputStream("gr\u00fc\u00df".getBytes("UTF-8")), new java.io.FileOutputStream(f), 10, true);
        InputSource src = new InputSource(new java.io.FileInputStream(f));
        src.setEncoding("utf-8");
        assertEquals("gr\u00fc\u00df", IoUtils.readText(IoUtils.toReader(src)));
        // An unknown encoding must fail when the reader is made, with the encoding name as the
        // exception message.
        src.setEncoding("x-klingon");
        try {
            IoUtils.toReader(src);
            fail();
        } catch (java.io.UnsupportedEncodingException e) {
            assertEquals("x-klingon", e.getMessage());
        }
        File copy = new File(tmp.getRoot(), "copy.txt");
        assertTrue(IoUtils.copyFile(f, copy));
        assertArrayEquals(IoUtils.readBytes(f), IoUtils.readBytes(copy));
        assertEquals("abc", IoUtils.readText("abc"));
        File once = new File(tmp.getRoot(), "once");
        assertNotNull(IoUtils.createFileOnExit(once.getPath()));
        // A second call for a path already created is expected to return null.
        assertNull(IoUtils.createFileOnExit(once.getPath()));

        File temp = TempFileManager.createTempFile("test", ".tmp");
        assertTrue(temp.exists());
        TempFileManager.delete(temp);
        // The file is expected to be gone only once pending deletes are flushed.
        TempFileManager.flushPendingDeletes();
        assertFalse(temp.exists());
    }

    @Test
    public void encodingNames() throws Exception {
        // Canonical names are the older Java names such as UTF8, ISO8859_1 and ASCII, while
        // toJavaName returns standard names such as UTF-8.
        assertEquals("UTF8", EncodingMap.toCanonicalEncoding("utf-8"));
        // an alias answers a name that Java reads
        assertEquals("ISO8859_1", new java.io.InputStreamReader(new ByteArrayInputStream(new byte[0]), EncodingMap.toCanonicalEncoding("latin1")).getEncoding());
        assertEquals("UTF-8", EncodingMap.toJavaName("utf8"));
        assertEquals("US-ASCII", EncodingMap.copyOfJavaNames().getProperty("ASCII"));
        assertEquals("SJIS", EncodingMap.copyOfMimeNames().getProperty("SHIFT_JIS"));
        assertNull(EncodingMap.toCanonicalEncoding("no-such-encoding"));
        assertEquals("ASCII", EncodingMap.toCanonicalEncoding("US-ASCII"));
        assertEquals("ISO8859_1", EncodingMap.toCanonicalEncoding("ISO-8859-1"));
        // A canonical name maps back to the standard name, and an unknown name gives null rather
        // than an exception.
        assertEquals("US-ASCII", EncodingMap.toJavaName(EncodingMap.toCanonicalEncoding("US-ASCII")));
        assertEquals("WINDOWS-1252", EncodingMap.toJavaName("Cp1252"));
    }
}
