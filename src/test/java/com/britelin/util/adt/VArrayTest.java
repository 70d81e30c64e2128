/*
 * Exercises growable typed value arrays: sorted insertion with duplicates dropped, binary search,
 * merging of sorted arrays including values whose differences overflow, splitting, string ordering
 * by case and by collator, and set operations driven by visitors. The serialization test writes a
 * type descriptor and then its values to an Output, reads both back through an Input, and compares
 * the text form of each array. A custom VType subclass checks that extra descriptor data survives
 * the round trip.
 */
package com.britelin.util.adt;

import static org.junit.Assert.*;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class VArrayTest {

    /**
     * Appends in the given order without sorting, so callers pass ascending values wherever the
     * result feeds a sorted merge.
     */
    static LongArray longs(long... v) {
        LongArray a = new LongArray();
        for (int i = 0; i < v.length; i++) a.append(v[i]);
        return a;
    }

    /**
     * Joins the boxed elements' string forms with commas, so a double prints as "-1.0".
     */
    static String str(VArray a) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.size(); i++) sb.append(i == 0 ? "" : ",").append(a.get(i));
        return sb.toString();
    }

    @Test
    public void sortedInsertSearchMergeSplit() {
        IntArray ints = new IntArray();
        int[] in = {5, 1, 9, 3, 5};
        // Inserting 5, 1, 9, 3, 5 yields "1,3,5,9": the second 5 is not stored again.
        for (int i = 0; i < in.length; i++) ints.binsert(in[i]);
        assertEquals("1,3,5,9", str(ints));
        assertEquals(2, ints.bsearch(5));
        // 4 is missing from [1,3,5,9] and would go at index 2, so the result is -(2)-1 = -3.
        assertEquals(-3, ints.bsearch(4));
        assertTrue(ints.bremove(3));
        assertFalse(ints.contains(3));
        // After the 3 is removed the array is [1,5,9]; splitting at 1 keeps [1] and returns [5,9]
        // as a new array.
        VArray tail = ints.splitAt(1);
        assertEquals("1", str(ints));
        assertEquals("5,9", str(tail));
        assertEquals(new Integer(9), tail.popLast());
        ints.insertAt(0, 0);
        ints.removeAt(0);
        assertEquals("1", str(ints));

        LongArray merged = longs(1, 3, 5);
        // Passing an array merges its sorted values into place: [1,3,5] with [2,6] gives
        // 1,2,3,5,6, and the next merge lands entirely after the end.
        merged.binsert(longs(2, 6));
        assertEquals("1,2,3,5,6", str(merged));
        merged.binsert(longs(7, 8));
        assertEquals("1,2,3,5,6,7,8", str(merged));
        merged.normalize(100);
        assertEquals(7, merged.size());

        // values so far apart that their difference overflows
        IntArray far = new IntArray(), farSrc = new IntArray();
        far.binsert(-1500000000);
        far.binsert(100);
        far.binsert(1800000000);
        farSrc.binsert(-2000000000);
        farSrc.binsert(1700000000);
        // Here the gaps overflow an int: 1700000000 minus -1500000000 is 3200000000, which is
        // above 2147483647, yet the merge must still place every value in order.
        far.binsert(farSrc);
        assertEquals("-2000000000,-1500000000,100,1700000000,1800000000", str(far));
        LongArray farLongs = longs(-6000000000000000000L, 6000000000000000000L);
        farLongs.binsert(longs(5000000000000000000L));
        assertEquals("-6000000000000000000,5000000000000000000,6000000000000000000", str(farLongs));
        // The same case for dates stored as longs: 5e18 minus -6e18 is 1.1e19, which is above
        // Long.MAX_VALUE, about 9.22e18.
        DateArray dates = new DateArray(), dateSrc = new DateArray();
        dates.binsert(-6000000000000000000L);
        dates.binsert(6000000000000000000L);
        dateSrc.binsert(5000000000000000000L);
        dates.binsert(dateSrc);
        assertEquals(-6000000000000000000L, dates.getLong(0));
        assertEquals(5000000000000000000L, dates.getLong(1));

        DoubleArray doubles = new DoubleArray();
        doubles.binsert(2.5);
        doubles.binsert(-1.0);
        assertEquals("-1.0,2.5", str(doubles));
    }

    @Test
    public void stringArrays() {
        StringArray s = new StringArray();
        s.removeAll();
        s.binsert("pear");
        s.binsert("apple");
        // insertAt places the value at the index it is given without comparing, so index 1 keeps
        // the array in order here.
        s.insertAt(1, "banana");
        assertEquals("apple,banana,pear", str(s));
        s.removeAt(0, 2);
        assertEquals("pear", str(s));
        s.removeAll();
        assertEquals(0, s.size());

        // Lookups ignore case, so "b" finds "B", and "A" is found at index 0 because "a" sorts
        // first.
        CIStringArray ci = new CIStringArray();
        ci.binsert("B");
        ci.binsert("a");
        assertTrue(ci.contains("B"));
        assertTrue(ci.contains("b"));
        assertEquals(0, ci.bsearch("A"));

        // The US collator sorts "été" between "apple" and "zoo", whereas plain char order would
        // put U+00E9 after 'z'.
        CollatedStringArray collated = new CollatedStringArray((RuleBasedCollator) Collator.getInstance(Locale.US));
        collated.binsert("\u00e9t\u00e9");
        collated.binsert("zoo");
        collated.binsert("apple");
        assertEquals("apple", collated.getString(0));
        assertEquals("\u00e9t\u00e9", collated.getString(1));
        assertTrue(collated.contains("zoo"));
        assertFalse(collated.contains("pear"));
    }

    @Test
    public void valueSets() {
        MutableVSet set = new IntArray();
        VUtil.insertAll(set, longsAsInts(4, 2, 8, 6));
        assertEquals(4, set.size());
        assertTrue(VUtil.contains(set, new Integer(6)));
        assertEquals(new Integer(2), set.min());
        assertEquals(new Integer(8), set.max());
        final ArrayList seen = new ArrayList();
        // Only values inside the bounds 3 and 7 are visited; the visitor returns false for each,
        // and both 4 and 6 are still reached.
        set.accept(new Integer(3), new Integer(7), new Visitor() {
            public boolean visit(Object v) {
                seen.add(v);
                return false;
            }
        });
        assertEquals("[4, 6]", seen.toString());
        // The wrapper passes on only the values its accept keeps, those above 5, and null bounds
        // cover the whole set, giving [6, 8].
        VisitorPredicate odd = new VisitorPredicate(new Visitor() {
            public boolean visit(Object v) {
                seen.add(v);
                return false;
            }
        }) {
            public boolean accept(Object v) {
                return ((Integer) v).intValue() > 5;
            }
        };
        seen.clear();
        set.accept(null, null, odd);
        assertEquals("[6, 8]", seen.toString());
        // Removing 2 and 8 leaves [4,6], so removeMin and removeMax empty the set.
        VUtil.removeAll(set, longsAsInts(2, 8));
        assertEquals(new Integer(4), set.removeMin());
        assertEquals(new Integer(6), set.removeMax());
        assertEquals(0, set.size());
    }

    /**
     * Uses binsert, so the IntArray comes back sorted with no duplicates.
     */
    static IntArray longsAsInts(int... v) {
        IntArray a = new IntArray();
        for (int i = 0; i < v.length; i++) a.binsert(v[i]);
        return a;
    }

    /**
     * Delegates array reading and writing to INTEGER and writes one extra int, 42, which readExtra
     * restores into extra, so readVType must rebuild this subclass and call its hook.
     */
    public static class ReversedType extends VType {
        int extra;
        protected void writeExtra(Output output) throws java.io.IOException {
            output.writeInt(42);
        }
        protected void readExtra(Input input) throws java.io.IOException {
            extra = input.readInt();
        }
        public VArray readVArray(Input input, int len, boolean ordered) throws java.io.IOException {
            return VType.INTEGER.readVArray(input, len, ordered);
        }
        public VArray newVArray(int initSize) {
            return new IntArray(initSize);
        }
        public void writeVArray(Output output, VArray vals, boolean sorted) throws java.io.IOException {
            VType.INTEGER.writeVArray(output, vals, sorted);
        }
    }

    /**
     * The descriptor is written before the values and must be read back first; the length and the
     * sorted flag are not read from the stream and must match what was written.
     */
    static VArray roundTrip(VType type, VArray values, boolean sorted) throws Exception {
        Output out = new Output();
        type.writeTo(out);
        type.writeVArray(out, values, sorted);
        Input in = new Input(out.getData(), out.getLength());
        VType read = VType.readVType(in);
        assertSame(type.getClass(), read.getClass());
        return read.readVArray(in, values.size(), sorted);
    }

    @Test
    public void typedSerialization() throws Exception {
        RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.US);
        VType[] types = {VType.INTEGER, VType.UNSIGNED, VType.LONG, VType.UNSIGNED_LONG, VType.DOUBLE,
            VType.STRING, VType.CISTRING, VType.DATETIME, VType.OBJECT,
            VType.getCollatorStringType(collator), new ReversedType()};
        Object[][] values = {{new Integer(-3), new Integer(7), new Integer(100000)},
            {new Integer(1), new Integer(70000)}, {new Long(-5), new Long(1L << 40)}, {new Long(2), new Long(9)},
            {new Double(-1.5), new Double(3.25)}, {"alpha", "alphabet", "beta"}, {"abc", "abd"},
            {new Date(1000), new Date(2000)}, {"x", new Integer(1)}, {collator.getCollationKey("apple"), collator.getCollationKey("zoo")}, {new Integer(1), new Integer(2)}};
        for (int t = 0; t < types.length; t++) {
            VArray vals = types[t].newVArray(4);
            for (int i = 0; i < values[t].length; i++) vals.append(values[t][i]);
            boolean[] sorts = {false, true};
            for (int k = 0; k < sorts.length; k++) {
                // The sorted form is skipped for OBJECT, whose sample mixes a String and an
                // Integer.
                if (types[t] == VType.OBJECT && sorts[k]) continue;
                VArray back = roundTrip(types[t], vals, sorts[k]);
                // Arrays are compared by their text form, and the failure message names the type's
                // class.
                assertEquals(types[t].getClass().getName(), str(vals), str(back));
            }
        }
        Output out = new Output();
        new ReversedType().writeTo(out);
        ReversedType read = (ReversedType) VType.readVType(new Input(out.getData(), out.getLength()));
        assertEquals(42, read.extra);
    }
}
