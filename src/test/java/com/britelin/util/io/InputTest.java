package com.britelin.util.io;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.util.Date;

import org.junit.Test;

public class InputTest {

    @Test
    public void readsBackWhatOutputWrites() throws Exception {
        Output out = new Output(4);
        out.writeBoolean(true);
        out.writeU2(0xfffe);
        out.writeInt(-5);
        out.writeLong(Long.MIN_VALUE + 7);
        out.writeDouble(2.5);
        out.writeUL6(0xabcdef123456L);
        int[] uints = {0, 63, 64, 0x3fff, 0x4000, 0x3fffff, 0x400000, 0x3fffffff};
        for (int i = 0; i < uints.length; i++) out.writeUInt(uints[i]);
        out.writeVI(300);
        out.writeVI(-2);
        out.writeVLong(-3L);
        out.writeVLong(1L << 40);
        String[] strings = {"", "short", "latin \u00e9\u00ff", "greek \u03a9 and ascii",
            "cjk \u4e2d\uffff", new String(new char[5000]).replace('\0', 'x')};
        for (int i = 0; i < strings.length; i++) out.writeString(strings[i]);
        out.writeUTF("utf \u0000 \u20ac");
        Date date = new Date(12345L);
        out.writeObject(date);
        out.write(7);

        // a longer, pooled buffer: only getLength() bytes are data
        Input in = new Input(out.getData(), out.getLength());
        assertTrue(in.readBoolean());
        assertEquals(0xfffe, in.readU2());
        assertEquals(-5, in.readInt());
        assertEquals(Long.MIN_VALUE + 7, in.readLong());
        assertEquals(2.5, in.readDouble(), 0);
        assertEquals(0xabcdef123456L, in.readUL6());
        for (int i = 0; i < uints.length; i++) assertEquals(uints[i], in.readUInt());
        assertEquals(300, in.readVI());
        assertEquals(-2, in.readVI());
        assertEquals(-3L, in.readVL());
        assertEquals(1L << 40, in.readVL());
        for (int i = 0; i < strings.length; i++) assertEquals(strings[i], in.readString());
        assertEquals("utf \u0000 \u20ac", in.readUTF());
        assertEquals(date, in.readObject());
        assertEquals(7, in.read());
        assertEquals(-1, in.read());
        try {
            in.readInt();
            fail();
        } catch (EOFException e) {
        }
        in.seek(1);
        assertEquals(0xfffe, in.readU2());
    }
}
