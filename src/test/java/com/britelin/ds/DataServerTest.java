package com.britelin.ds;

import static org.junit.Assert.*;

import com.britelin.ds.cachedfile.FileDataServerFactory;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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
        File f = new File(tmp.getRoot(), "a.fds");
        DataServer ds = DataServer.create("fds:" + f.getPath());
        assertTrue(f.exists());
        SegmentArray a = ds.allocate("names");
        int s1 = a.allocate(), s2 = a.allocate();
        Output out = new Output();
        out.writeString("first");
        a.write(s1, out);
        write(a, s2, "second");
        assertEquals(6, a.getSegmentSize(s2));
        try {
            ds.allocate("names");
            fail();
        } catch (IllegalArgumentException e) {
        }
        assertSame(a, ds.get("names"));
        assertEquals(1, ds.getSegmentArrays().length);
        ds.commit();
        long committed = ds.getLastCommitTime();
        assertEquals(new Long(committed), ds.getProperty(DataServer.P_COMMIT_TIME));
        assertTrue(committed > 0 && committed <= System.currentTimeMillis());
        ds.close();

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
    }
}
