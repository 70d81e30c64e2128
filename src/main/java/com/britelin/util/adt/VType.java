/*
 * Describes the element types a VArray can hold and serializes both the type and arrays of it.
 * Each built-in type is a shared instance with a one-byte id; writeTo emits that id, plus collator
 * settings for id 10 or a class name and extra data for id 11, and readVType reverses this. Each
 * subclass creates its matching VArray and reads or writes its contents, with a one-byte format
 * flag before the elements. The element count is not written, so readVArray must be given it by
 * the caller. Int and long arrays share helpers that store either raw values or a first value
 * followed by deltas.
 */
package com.britelin.util.adt;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;
import java.text.RuleBasedCollator;

public abstract class VType
{
    /**
     * readVType returns these same instances for ids 0 to 9, so a deserialized built-in type is
     * the identical object to its constant; id 4 is not assigned.
     */
    public static final VType INTEGER   = new IntegerType();
    public static final VType UNSIGNED  = new UnsignedType();
    public static final VType LONG      = new LongType();
    public static final VType UNSIGNED_LONG = new UnsignedLongType();
    public static final VType DOUBLE    = new DoubleType();
    public static final VType STRING    = new StringType();
    public static final VType CISTRING  = new CIStringType();
    public static final VType DATETIME  = new DateTimeType();
    public static final VType OBJECT    = new ObjectType();

    /**
     * Written first by writeTo: 0 to 9 for the built-ins, 10 for collator strings, and 11 for any
     * other subclass.
     */
    private byte      typeId;

    VType(int typeId) {
        this.typeId = (byte)typeId;
    }
    /**
     * Subclasses built through this constructor get id 11, so writeTo records their class name and
     * readVType recreates them with newInstance; such a subclass therefore needs an accessible
     * no-argument constructor.
     */
    protected VType() {
        this.typeId = 11;
    }
    /**
     * Each call makes a new type object, unlike the shared constants.
     */
    public static VType getCollatorStringType(RuleBasedCollator collator) {
        return new CollatorStringType(collator);
    }
    /**
     * Returns null for any type that is not a collator string type.
     */
    public static RuleBasedCollator getCollator(VType type) {
        return type instanceof CollatorStringType ? ((CollatorStringType)type).collator : null;
    }
    /**
     * Does nothing for other types; it changes the instance in place, so later newVArray calls
     * pass the new collator.
     */
    public static void setCollator(VType type, RuleBasedCollator collator) {
        if (type instanceof CollatorStringType) ((CollatorStringType)type).collator = collator;
    }
    public static VType readVType(Input input)  throws IOException {
        switch(input.read()) {
            case 0: return INTEGER;
            case 1: return UNSIGNED;
            case 2: return LONG;
            case 3: return UNSIGNED_LONG;
            case 5: return DOUBLE;
            case 6: return STRING;
            case 7: return CISTRING;
            case 8: return DATETIME;
            case 9: return OBJECT;
            case 10:
                try {
                    // The order must match writeTo: rules string, then strength byte, then
                    // decomposition byte. Any failure, including rules the RuleBasedCollator
                    // constructor rejects, becomes an IOException without the cause.
                    RuleBasedCollator collator = new RuleBasedCollator(input.readString());
                    collator.setStrength(input.read());
                    collator.setDecomposition(input.read());
                    return new CollatorStringType(collator);
                } catch(Exception e) { throw new IOException("Collator rules invalid"); }
            case 11:
                String className = input.readString();
                VType type;
                try {
                    // The class is loaded without initializing it. A missing class, a class that
                    // is not a VType, or one that cannot be instantiated all reach the same
                    // IOException below.
                    Class typeClass = Class.forName(className, false, VType.class.getClassLoader());
                    if (VType.class.isAssignableFrom(typeClass)) {
                        type = (VType)typeClass.newInstance();
                        // readExtra must consume exactly what the subclass's writeExtra produced,
                        // or later reads from input go out of step.
                        type.readExtra(input);
                        return type;
                    }
                } catch(Exception e) {
                }
                throw new IOException("Could not find VType class");
            default: throw new IOException("Illegal VType ID");
        }
    }
    public final void writeTo(Output output) throws IOException {
        output.write(typeId);
        if (typeId == 11) {
            output.writeString(getClass().getName());
            writeExtra(output);
        } else if (typeId == 10) {
            // The cast is chosen from the id alone, which CollatorStringType sets to 10.
            RuleBasedCollator collator = ((CollatorStringType)this).collator;
            output.writeString(collator.getRules());
            // write stores a single byte, and the standard Collator strength and decomposition
            // constants all fit in one.
            output.write(collator.getStrength());
            output.write(collator.getDecomposition());
        }
    }
    /**
     * Hooks for id-11 subclasses to persist their own settings; both do nothing by default.
     */
    protected void writeExtra(Output output) throws IOException {}
    protected void readExtra(Input input)    throws IOException {}
    /**
     * No reader here uses ordered; the format flag in the stream decides how elements are decoded.
     */
    public abstract VArray readVArray(Input input, int len, boolean ordered) throws IOException;
    public abstract VArray newVArray(int initSize);
    public abstract void   writeVArray(Output output, VArray vals, boolean sorted) throws IOException;
    /**
     * Format 0 reads fixed-width ints. Format 1 reads the first int in full, then adds each readVI
     * delta to the previous value; for example, 5, 7, 12 arrives as 5, 2, 5. Format 1 reads a
     * first int even when len is 0.
     */
    static void  readInts(Input input, int[] vals, int len) throws IOException {
        switch(input.read()) {
            case 0:
                for (int i=0; i<len; i++) vals[i] = input.readInt();
                break;
            case 1:
                vals[0] = input.readInt();
                // The sum uses int arithmetic, so a delta that wrapped when written wraps back to
                // the original value.
                for (int i=1; i<len; i++) vals[i] = vals[i-1] + input.readVI();
                break;
            default: throw new IOException("Illegal int[] serialization type");
        }
    }
    /**
     * type is written as the leading byte before the switch. An unknown type therefore throws
     * after that byte is already in the output.
     */
    static void  writeInts(Output output, int[] vals, int len, int type) throws IOException {
        output.write(type);
        switch(type) {
            case 0:
                for (int i=0; i<len; i++) output.writeInt(vals[i]);
                break;
            case 1:
                output.writeInt(vals[0]);
                for (int i=1; i<len; i++) output.writeVI(vals[i] - vals[i-1]);
                break;
            default: throw new IOException("Illegal int[] serialization type");
        }
    }
    /**
     * Same two formats as readInts, with readVL deltas. Here format 1 reads nothing when len is 0.
     */
    static void  readLongs(Input input, long[] vals, int len) throws IOException {
        switch(input.read()) {
            case 0:
                for (int i=0; i<len; i++) vals[i] = input.readLong();
                break;
            case 1:
                if (len>0) {
                    vals[0] = input.readLong();
                    for (int i=1; i<len; i++) vals[i] = vals[i-1] + input.readVL();
                }
                break;
            default: throw new IOException("Illegal long[] serialization type");
        }
    }
    /**
     * Mirrors writeInts. With format 1, an empty array produces only the flag byte.
     */
    static void  writeLongs(Output output, long[] vals, int len, int type) throws IOException {
        output.write(type);
        switch(type) {
            case 0:
                for (int i=0; i<len; i++) output.writeLong(vals[i]);
                break;
            case 1:
                if (len>0) {
                    output.writeLong(vals[0]);
                    for (int i=1; i<len; i++) output.writeVLong(vals[i] - vals[i-1]);
                }
                break;
            default: throw new IOException("Illegal long[] serialization type");
        }
    }
    /**
     * The collator is not stored with each array; writeTo saves it once with the type.
     */
    static class CollatorStringType extends VType {
        RuleBasedCollator collator;
        CollatorStringType(RuleBasedCollator collator) {
            super(10);
            this.collator = collator;
        }
        public VArray readVArray(Input input, int size, boolean isSorted) throws IOException {
            // Capacity is size+2 for every reader in this file. The cast holds because this
            // class's newVArray builds a CollatedStringArray.
            CollatedStringArray vs = (CollatedStringArray)newVArray(size+2);
            // The size is set first, then the backing array is filled directly.
            vs.setSize(size);
            String[] vals = vs.strings;
            // Skips the format flag; writeVArray always writes 0 and stores each string whole.
            input.read();
            for (int i=0; i<size; i++) vals[i] = input.readString();
            return vs;
        }
        public void writeVArray(Output output, VArray vals, boolean isSorted) throws IOException {
            output.write(0);
            int size = vals.size();
            for (int i=0; i<size; i++) output.writeString(vals.getString(i));
        }
        public VArray newVArray(int initSize) {
            return new CollatedStringArray(collator, initSize);
        }
    }
    static class ObjectType extends VType {
        ObjectType() {
            super(9);
        }
        public VArray newVArray(int initSize) {
            return new ObjectArray(initSize);
        }
        public VArray readVArray(Input input, int size, boolean isSorted) throws IOException {
            ObjectArray vs = new ObjectArray(size+2);
            vs.setSize(size);
            Object[] vals = vs.elements;
            input.read();
            try {
                // An IOException from readObject is rethrown unchanged; any other exception
                // becomes a generic IOException.
                for (int i=0; i<size; i++) vals[i] = input.readObject();
            } catch (IOException ioe) {
                throw ioe;
            } catch (Exception e) {
                throw new IOException("Could not read Object[]");
            }
            return vs;
        }
        public void writeVArray(Output output, VArray vals, boolean isSorted) throws IOException {
            output.write(0);
            int size = vals.size();
            for (int i=0; i<size; i++) output.writeObject(vals.get(i));
        }
    }
    static class DateTimeType extends VType {
        DateTimeType() {
            super(8);
        }
        public VArray newVArray(int initSize) {
            return new DateArray(initSize);
        }
        public VArray readVArray(Input input, int size, boolean isSorted) throws IOException {
            DateArray vs = (DateArray)newVArray(size+2);
            vs.setSize(size);
            long[] vals = vs.longs;
            readLongs(input, vals, size);
            return vs;
        }
        public void writeVArray(Output output, VArray vals, boolean isSorted) throws IOException {
            long[] longs = ((DateArray)vals).longs;
            // Always format 0, so dates stay full width even when sorted.
            writeLongs(output, longs, vals.size(), 0);
        }
    }
    /**
     * Differs from StringType only in the array class it creates.
     */
    static class CIStringType extends AbstractStringType {
        CIStringType() {
            super(7);
        }
        public VArray newVArray(int initSize) {
            return new CIStringArray(initSize);
        }
    }
    static class StringType extends AbstractStringType {
        StringType() {
            super(6);
        }
        public VArray newVArray(int initSize) {
            return new StringArray(initSize);
        }
    }
    static abstract class AbstractStringType extends VType {
        AbstractStringType(int typeId) {
            super(typeId);
        }
        /**
         * Unlike the numeric readers, it grows the array with insertAt instead of setSize plus
         * direct writes.
         */
        public VArray readVArray(Input input, int size, boolean isSorted) throws IOException {
            StringArray vs = (StringArray)newVArray(size+2);
            switch(input.read()) {
                case 0:
                    for (int i=0; i<size; i++) vs.insertAt(i, input.readString());
                    break;
                // Front coding: each entry after the first carries a byte giving how many leading
                // chars it shares with the previous string, then its remaining suffix. For
                // example, apple then apply is read as apple, then 4 and y, giving appl plus y.
                case 1:
                    String s;
                    vs.insertAt(0, s = input.readString());
                    for (int i=1; i<size; i++) {
                        int shared = input.read();
                        if (shared > 0)
                            vs.insertAt(i, s = s.substring(0, shared) + input.readString());
                        else
                            vs.insertAt(i, s = input.readString());
                    }
                    break;
                // An unknown flag inserts nothing and raises no error.
                default: break;
            }
            return vs;
        }
        public void writeVArray(Output output, VArray vals, boolean isSorted) throws IOException {
            int size = vals.size();
            // Front coding is used only when the caller marks the values sorted; unsorted input
            // always takes the plain branch.
            if (isSorted && size > 0) {
                output.write(1);
                //We can only compress prefix substrings up to 255 chars
                String s0 = vals.getString(0);
                output.writeString(s0);
                for (int i=1; i<size; i++) {
                    String s = vals.getString(i);
                    int min = Math.min(255, Math.min(s.length(), s0.length()));
                    int cnt = 0;
                    while (cnt < min && s.charAt(cnt) == s0.charAt(cnt)) cnt++;
                    output.write(cnt);
                    output.writeString(cnt==0 ? s : s.substring(cnt));
                    s0 = s;
                }
            } else {
                output.write(0);
                for (int i=0; i<size; i++) output.writeString(vals.getString(i));
            }
        }
    }
    /**
     * Doubles are always written raw after flag 0, and the reader skips that flag.
     */
    static class DoubleType extends VType {
        DoubleType() {
            super(5);
        }
        public VArray newVArray(int initSize) {
            return new DoubleArray(initSize);
        }
        public VArray readVArray(Input input, int size, boolean isSorted) throws IOException {
            DoubleArray vs = new DoubleArray(size+2);
            vs.setSize(size);
            double[] vals = vs.doubles;
            input.read();
            for (int i=0; i<size; i++) vals[i] = input.readDouble();
            return vs;
        }
        public void writeVArray(Output output, VArray vals, boolean isSorted) throws IOException {
            output.write(0);
            int size = vals.size();
            for (int i=0; i<size; i++) output.writeDouble(vals.getDouble(i));
        }
    }
    /**
     * The only long type that uses delta format 1, and only when isSorted is true.
     */
    static class UnsignedLongType extends VType {
        UnsignedLongType() {
            super(3);
        }
        public VArray newVArray(int initSize) {
            return new LongArray(initSize);
        }
        public VArray readVArray(Input input, int size, boolean isSorted) throws IOException {
            LongArray vs = (LongArray)newVArray(size+2);
            vs.setSize(size);
            long[] vals = vs.values;
            readLongs(input, vals, size);
            return vs;
        }
        public void writeVArray(Output output, VArray vals, boolean isSorted) throws IOException {
            long[] longs = ((LongArray)vals).values;
            writeLongs(output, longs, vals.size(), isSorted ? 1 : 0);
        }
    }
    /**
     * Always raw format 0 regardless of isSorted.
     */
    static class LongType extends VType {
        LongType() {
            super(2);
        }
        public VArray newVArray(int initSize) {
            return new LongArray(initSize);
        }
        public VArray readVArray(Input input, int size, boolean isSorted) throws IOException {
            LongArray vs = new LongArray(size+2);
            vs.setSize(size);
            long[] vals = vs.values;
            readLongs(input, vals, size);
            return vs;
        }
        public void writeVArray(Output output, VArray vals, boolean isSorted) throws IOException {
            long[] longs = ((LongArray)vals).values;
            writeLongs(output, longs, vals.size(), 0);
        }
    }
    /**
     * Writes always use raw format 0, but readInts still accepts either format.
     */
    static class UnsignedType extends VType {
        UnsignedType() {
            super(1);
        }
        public VArray newVArray(int initSize) {
            return new IntArray(initSize);
        }
        public VArray readVArray(Input input, int size, boolean isSorted) throws IOException {
            IntArray vs = (IntArray)newVArray(size+2);
            vs.setSize(size);
            int[] vals = vs.ints;
            readInts(input, vals, size);
            return vs;
        }
        public void writeVArray(Output output, VArray vals, boolean isSorted) throws IOException {
            int[] ints = ((IntArray)vals).ints;
            writeInts(output, ints, vals.size(), 0);
        }
    }
    static class IntegerType extends VType {
        IntegerType() {
            super(0);
        }
        public VArray newVArray(int initSize) {
            return new IntArray(initSize);
        }
        public VArray readVArray(Input input, int size, boolean isSorted) throws IOException {
            IntArray vs = new IntArray(size+2);
            vs.setSize(size);
            int[] vals = vs.ints;
            readInts(input, vals, size);
            return vs;
        }
        public void writeVArray(Output output, VArray vals, boolean isSorted) throws IOException {
            int type = 0;
            // Delta format needs sorted input with more than two values. This also keeps format 1
            // away from empty arrays, where readInts would still read a first int.
            if (isSorted && vals.size() > 2) {
                int min = vals.getInt(0), max = vals.getInt(vals.size()-1);
                // Raw format is kept when the range max minus min reaches Integer.MAX_VALUE, so
                // every delta of sorted values fits in a non-negative int; min is negative here,
                // so the sum cannot overflow. For example, min -2,000,000,000 and max
                // 1,000,000,000 give 147,483,647 <= max, so the raw format is used.
                if (min < 0 && min + Integer.MAX_VALUE <= max)
                    type = 0;
                else
                    type = 1;
            }
            int[] ints = ((IntArray)vals).ints;
            writeInts(output, ints, vals.size(), type);
        }
    }
}
