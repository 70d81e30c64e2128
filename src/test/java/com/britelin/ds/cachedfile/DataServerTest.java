/*
 * Exercises the file-backed data store through DataServer and its factory. The tests cover
 * creating, writing and reading segments, commit and reopen, rollback and prepare-to-commit,
 * deletion, compression, caching, locking, read-only opening and defragmentation. Two tests go
 * below the server, to the caches' static counters and to a raw cached file decoded by the deflate
 * codec. The helpers bytes, text and write move UTF-8 strings in and out of segment arrays. Each
 * test works inside a temporary folder.
 */
package com.britelin.ds.cachedfile;

import static org.junit.Assert.*;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads every remaining byte, sizing the array by available(), then closes the input.
     */
    static byte[] bytes(Input in) throws Exception {
        byte[] b = new byte[in.available()];
        in.readFully(b);
        in.close();
        return b;
    }

    static String text(SegmentArray a, int id) throws Exception {
        return new String(bytes(a.read(id)), "UTF-8");
    }

    static void write(SegmentArray a, int id, String s) throws Exception {
        a.write(id, s.getBytes("UTF-8"));
    }

    @Test
    public void createWriteCommitReopen() throws Exception {
        // The "fds:" scheme picks the file store; creating writes the file at once, as the next
        // assert shows.
        File f = new File(tmp.getRoot(), "a.fds");
        DataServer ds = DataServer.create("fds:" + f.getPath());
        assertTrue(f.exists());
        SegmentArray a = ds.allocate("names");
        int s1 = a.allocate(), s2 = a.allocate();
        Output out = new Output();
        out.writeString("first");
        // A segment may be written from an Output buffer; read(s1).readString() decodes it after
        // reopening.
        a.write(s1, out);
        write(a, s2, "second");
        // The size is the stored byte count: "second" is 6 UTF-8 bytes.
        assertEquals(6, a.getSegmentSize(s2));
        try {
            // A second array under a name already in use is refused with IllegalArgumentException.
            ds.allocate("names");
            fail();
        } catch (IllegalArgumentException e) {
        }
        assertSame(a, ds.get("names"));
        assertEquals(1, ds.getSegmentArrays().length);
        ds.commit();
        long committed = ds.getLastCommitTime();
        // The commit time is also kept as a Long property.
        assertEquals(new Long(committed), ds.getProperty(DataServer.P_COMMIT_TIME));
        assertTrue(committed > 0 && committed <= System.currentTimeMillis());
        ds.close();

        // A plain path works as well as the "fds:" URI. Once this open succeeds, the same instance
        // comes back for either form; the closed server is not reused.
        DataServer again = DataServer.open(f.getPath());
        assertNotSame(ds, again);
        assertSame(again, DataServer.open("fds:" + f.getPath()));
        SegmentArray b = again.get("names");
        assertEquals("first", b.read(s1).readString());
        assertEquals("second", text(b, s2));
        assertEquals(2, b.getSegmentCount());
        again.close();
    }

    @Test
    public void openRefusesWhatIsNoStore() throws Exception {
        File none = new File(tmp.getRoot(), "none.fds");
        try {
            // A missing file and a file of plain text both fail with DataServerException, and the
            // failed open leaves the text file in place.
            DataServer.open(none.getPath());
            fail();
        } catch (DataServerException e) {
        }
        File junk = tmp.newFile("junk.fds");
        FileOutputStream o = new FileOutputStream(junk);
        o.write("no store, just some text".getBytes());
        o.close();
        try {
            DataServer.open(junk.getPath());
            fail();
        } catch (DataServerException e) {
        }
        assertTrue(junk.exists());
        FileDataServerFactory locking = new FileDataServerFactory();
        locking.setLockFile(true);
        try {
            // With locking on, the failed open must also take away the lock file it would have
            // made.
            locking.open(junk);
            fail();
        } catch (DataServerException e) {
        }
        assertFalse(new File(junk.getPath() + ".lock").exists());
    }

    @Test
    public void segmentsFreeReuseAndManyClusters() throws Exception {
        // With a temp dir and no file, create() makes a temporary store in that folder.
        FileDataServerFactory factory = new FileDataServerFactory();
        factory.setTempDir(tmp.getRoot());
        DataServer ds = factory.create();
        // substring(4) strips the "fds:" prefix of the URI to get the file.
        File f = new File(ds.getURI().substring(4));
        assertTrue(ds.isTemporary());
        assertEquals(tmp.getRoot().getCanonicalFile(), f.getParentFile());
        SegmentArray a = ds.allocate("a"), b = ds.allocate("b");
        int n = 700;
        // 700 segments in each of two arrays, written in turn; ids come out in order from 0.
        for (int i = 0; i < n; i++) {
            assertEquals(i, a.allocate());
            write(a, i, "a" + i);
            write(b, b.allocate(), "b" + i);
        }
        int freed = 123;
        // Once freed, the id reads as unallocated and is the next id handed out, yet the highest
        // id used stays 699.
        a.free(freed);
        assertFalse(a.isSegmentAllocated(freed));
        assertEquals(freed, a.allocate());
        write(a, freed, "again");
        assertEquals("again", text(a, freed));
        assertEquals("a600", text(a, 600));
        assertEquals("b699", text(b, 699));
        assertEquals(n - 1, a.getMaxSegmentIdUsed());
        assertTrue(ds.getUsedMemory() > 0 && ds.getUsedMemory() <= ds.getAllocatedMemory());
        ds.close();
        // A temporary store removes its file on close.
        assertFalse(f.exists());
    }

    @Test
    public void transactionsAndDelete() throws Exception {
        File f = new File(tmp.getRoot(), "t.fds");
        FileDataServerFactory factory = new FileDataServerFactory();
        DataServer ds = factory.create(f);
        SegmentArray a = ds.allocate("a");
        int s = a.allocate();
        write(a, s, "committed");
        ds.commit();
        // The write and the new array come after the commit, so rollback undoes both.
        write(a, s, "rolled back");
        ds.allocate("gone");
        ds.rollback();
        assertEquals("committed", text(ds.get("a"), s));
        assertNull(ds.get("gone"));

        write(ds.get("a"), s, "prepared, rolled back");
        // In the prepared state reads are refused, and rollback still goes back to the last
        // commit.
        ds.prepareToCommit();
        assertEquals(DataServer.PREPARED_TO_COMMIT_STATE, ds.getState());
        assertFalse(ds.canRead());
        ds.rollback();
        assertEquals("committed", text(ds.get("a"), s));
        ds.close();
        ds = factory.open(f);
        assertEquals("committed", text(ds.get("a"), s));
        write(ds.get("a"), s, "prepared");
        // A prepare followed by commit persists the write, as the reopen below shows.
        ds.prepareToCommit();
        ds.commit();
        ds.close();
        ds = factory.open(f);
        assertEquals("prepared", text(ds.get("a"), s));
        ds.allocate("deleted");
        ds.commit();
        // Deleting an array takes effect with the following commit.
        ds.get("deleted").delete();
        ds.commit();
        ds.close();

        ds = factory.open(f);
        assertEquals("prepared", text(ds.get("a"), s));
        assertNull(ds.get("deleted"));
        // The factory will not delete the file of a store that is still open; after close it does
        // and the file is gone.
        assertFalse(factory.delete(f));
        ds.close();
        assertTrue(factory.delete(f));
        assertFalse(f.exists());

        ds = factory.create(f);
        // Deleting through the server also removes its file.
        ds.delete();
        assertFalse(f.exists());
    }

    @Test
    public void compressedCachedLockedStores() throws Exception {
        File f = new File(tmp.getRoot(), "c.fds");
        FileDataServerFactory factory = new FileDataServerFactory();
        factory.setCompressSegments(true);
        factory.setCacheFileData(true);
        factory.setCacheFileHandle(true);
        factory.setLockFile(true);
        DataServer ds = factory.create(f);
        // The lock file exists while the store is open and is gone once it is closed.
        assertTrue(ds.getFeature(FileDataServerFactory.F_COMPRESS_SEGMENTS));
        assertTrue(new File(f.getPath() + ".lock").exists());
        SegmentArray a = ds.allocate("a");
        StringBuffer big = new StringBuffer();
        // 2000 copies of a 14-char phrase make 28000 bytes. After commit the store may hold fewer
        // than 7000, which the repetitive text allows once compressed.
        for (int i = 0; i < 2000; i++) big.append("repeated text ");
        int s1 = a.allocate(), s2 = a.allocate();
        write(a, s1, big.toString());
        write(a, s2, "small");
        ds.commit();
        assertTrue(ds.getAllocatedMemory() < big.length() / 4);
        ds.close();
        assertFalse(new File(f.getPath() + ".lock").exists());

        ds = factory.open(f);
        a = ds.get("a");
        // Prefetch takes ids in any order, with repeats.
        a.prefetch(new int[] {s2, s1, s2});
        assertEquals(big.toString(), text(a, s1));
        // Segment sizes report the uncompressed length.
        assertEquals(big.length(), a.getSegmentSize(s1));
        assertEquals(5, a.getSegmentSize(s2));
        ds.close();
        // A factory left at its defaults opens with data caching off, so that feature follows the
        // factory, not the file; it can be switched on for an open server.
        ds = new FileDataServerFactory().open(f);
        assertFalse(ds.getFeature(FileDataServerFactory.F_CACHE_FILE_DATA));
        ds.setFeature(FileDataServerFactory.F_CACHE_FILE_DATA, true);
        assertEquals("small", text(ds.get("a"), s2));
        ds.close();
    }

    @Test
    public void lockedStoreRefusesASecondOpen() throws Exception {
        File f = new File(tmp.getRoot(), "l.fds");
        new FileDataServerFactory().create(f).close();
        // A lock file left by hand is enough to make a locking open fail.
        assertTrue(new File(f.getPath() + ".lock").createNewFile());
        FileDataServerFactory factory = new FileDataServerFactory();
        factory.setLockFile(true);
        try {
            factory.open(f);
            fail();
        } catch (DataServerException e) {
        }
    }

    @Test
    public void readonlyServerTurnsWritableWhenOpenedWritable() throws Exception {
        File f = new File(tmp.getRoot(), "r.fds");
        FileDataServerFactory factory = new FileDataServerFactory();
        factory.create(f).close();
        factory.setOpenFileReadonly(true);
        // A writable open of a file already open read-only returns the same instance, now
        // writable.
        DataServer ro = factory.open(f);
        assertFalse(ro.canWrite());
        factory.setOpenFileReadonly(false);
        DataServer rw = factory.open(f);
        assertSame(ro, rw);
        assertTrue(rw.canWrite());
        rw.allocate("x");
        rw.commit();
        rw.close();
    }

    @Test
    public void defragmentKeepsDataAndShrinksTheFile() throws Exception {
        File f = new File(tmp.getRoot(), "d.fds");
        FileDataServerFactory factory = new FileDataServerFactory();
        DataServer ds = factory.create(f);
        SegmentArray a = ds.allocate("a");
        for (int i = 0; i < 300; i++) write(a, a.allocate(), "value " + i);
        ds.commit();
        // Each commit of rewritten values leaves older copies in the file, so defragment(false)
        // has space to reclaim and the values must survive it.
        for (int round = 0; round < 5; round++) {
            for (int i = 0; i < 300; i++) write(a, i, "value " + i + " round " + round);
            ds.commit();
        }
        long before = ds.getAllocatedMemory();
        ds.defragment(false);
        long after = ds.getAllocatedMemory();
        assertTrue(before + " > " + after, after < before);
        assertEquals("value 7 round 4", text(a, 7));

        for (int i = 0; i < 300; i++) write(a, i, "async " + i);
        ds.commit();
        // Defragmentation in the background allows writes meanwhile. The write to segment 5 and
        // the earlier ones all survive, and no .defrag file is left after close.
        ds.defragment(true);
        write(a, 5, "during");
        ds.waitUntilDefragmentationFinished();
        ds.commit();
        ds.close();
        assertFalse(new File(f.getPath() + ".defrag").exists());
        ds = factory.open(f);
        assertEquals("during", text(ds.get("a"), 5));
        assertEquals("async 299", text(ds.get("a"), 299));
        ds.close();
    }

    @Test
    public void automaticDefragmentationByThreshold() throws Exception {
        FileDataServerFactory factory = new FileDataServerFactory();
        // The threshold is set as an Integer and read back as one.
        factory.setProperty(FileDataServerFactory.P_AUTO_DEFRAGMENTATION_THRESHOLD, new Integer(40));
        assertEquals(new Integer(40), factory.getProperty(FileDataServerFactory.P_AUTO_DEFRAGMENTATION_THRESHOLD));
        DataServer ds = factory.create(new File(tmp.getRoot(), "auto.fds"));
        SegmentArray a = ds.allocate("a");
        byte[] block = new byte[100000];
        // Each round writes 12 blocks of 100000 bytes, 1.2 MB.
        for (int i = 0; i < 12; i++) a.write(a.allocate(), block);
        ds.commit();
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 12; i++) a.write(i, block);
            ds.commit();
        }
        // Waits for any defragmentation the threshold started before measuring.
        ds.waitUntilDefragmentationFinished();
        // four rounds of 1.2 MB written, of which a defragmentation dropped at least one
        assertTrue(ds.getAllocatedMemory() < 3 * 12 * block.length);
        assertEquals(block.length, a.read(11).available());
        ds.close();
    }

    @Test
    public void sharedCacheStatistics() throws Exception {
        // The cache counters are static and shared, so each check compares with a value taken just
        // before.
        FileDataServerFactory factory = new FileDataServerFactory();
        factory.setFeature(FileDataServerFactory.F_CACHE_FILE_DATA, true);
        DataServer ds = factory.create();
        SegmentArray a = ds.allocate("a");
        long allocs = Stats.getAllocCount();
        write(a, a.allocate(), "cached");
        // One write makes exactly one allocation.
        assertEquals(allocs + 1, Stats.getAllocCount());
        long hits = SharedFileDataCache.getCacheHits() + SharedFileDataCache.getCacheMisses();
        assertEquals("cached", text(a, 0));
        assertTrue(SharedFileDataCache.getCacheHits() + SharedFileDataCache.getCacheMisses() > hits);
        long evicts = Stats.getEvictCount();
        // Clearing the index page caches counts as evictions.
        SharedIndexPageCache.clearCaches();
        assertTrue(Stats.getEvictCount() > evicts);
        ds.close();
        SharedFileDataCache.clear();
    }

    @Test
    public void truncatedCachedFileAndCorruptSegments() throws Exception {
        CachedFile cf = new CachedFile(tmp.newFile("raw"), false, false, true, false);
        // Appending 100 bytes, cutting to 10, then appending 5 gives 15, so appends go after the
        // cut end.
        cf.append(new byte[100], 0, 100);
        cf.setLength(10);
        cf.append(new byte[5], 0, 5);
        assertEquals(15, cf.length());
        DeflateSegmentCodec codec = new DeflateSegmentCodec();
        byte[] text = new byte[5000];
        // 5000 zero bytes are encoded into the file; the returned extent's base and length decode
        // back to 5000 bytes.
        Extent e = codec.encodeBytes(cf, text, 0, text.length);
        assertEquals(text.length, codec.readRange(cf, e.base, e.length).available());
        try {
            // Half the extent's length fails with IOException rather than giving partial data.
            codec.readRange(cf, e.base, e.length / 2);
            fail();
        } catch (IOException x) {
        }
        // Overwriting two bytes inside the encoded data also makes decoding fail with IOException.
        cf.write(e.base + 4, new byte[2], 0, 2);
        try {
            codec.readRange(cf, e.base, e.length);
            fail();
        } catch (IOException x) {
        }
        cf.close();
    }
}
