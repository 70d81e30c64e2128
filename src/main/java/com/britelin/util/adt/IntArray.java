package com.britelin.util.adt;

/**
Insertable VArray for ints.
*/
public class IntArray extends VArray
{
    /**
     * ints is public; code writing to it directly must keep count within its length and keep
     * 0..count-1 sorted for the binary-search methods.
     */
    static final int[] emptyInts = new int[0];
    /* underlying array of ints */
    public int ints[];
    /*
      Does the interesting work of extracting the int value from the
      Object, hoping the Object will be an Integer, because if not,
      it's ClassCastException time.
    */
    static final int toInt(Object v) {
	// Only an Integer is accepted; any other type throws ClassCastException.
	return ((Integer)v).intValue();
    }
    /**
       Create an empty int array.
    */
    public IntArray() {
	ints = emptyInts;
    }
    public IntArray(int len) {
	ints = new int[len];
    }
    final void ensureCapacity(int adding) {
	// rely on VArray to keep track of size
        // if we don't have enough room, get some more
        if ((adding + count) > ints.length) {
	    // Grows to count + max(adding, count / 3) slots, e.g. count 30 adding 2 gives 40.
	    int incr = Math.max(adding, count / 3);
            int temp[] = new int[count + incr];
            System.arraycopy(ints, 0, temp, 0, count);
            ints = temp;
        }
    }
    /**
       Get the value at a specified index as a primitive.
    */
    public int getInt(int i) {
	return ints[i];
    }
    /**
       Get the value at a specified index as a new Integer object.
       The method getInt(i) returns the value as a primitive.
    */
    public final Object get(int i) {
	// A new Integer is built per call; getInt avoids the allocation.
	return new Integer(ints[i]);
    }
    /**
       Set the value at a specified index as a primitive.
    */
    public final void set(int i, int v) {
	ints[i] = v;
    }
    /**
       Set the value at a specified index from an Object.
       Value is assumed to be an Integer.
    */
    public final void set(int i, Object v) {
	ints[i] = toInt(v);
    }
    /**
       Insert a primitive int.
    */
    public final void insertAt(int pos, int v) {
	ensureCapacity(1);
	openGap(ints, pos, 1);
	ints[pos] = v;
	count++;
    }
    /**
       Insert an Object value at a position.

       @param pos insertion position
       @param v value to insert, an Integer
    */
    public final void insertAt(int pos, Object v) {
	insertAt(pos, toInt(v));
    }
    /**
       Insert a range of elements.
       @param pos start position in destination
       @param src source of elements
       @param from start position in src
       @param len number of elements to add
    */
    public void insertAt(int pos, VArray src, int from, int len) {
	ensureCapacity(len);
	// Capacity is grown first so copyRange has room; src must be an IntArray or the cast throws.
	copyRange(ints, pos, ((IntArray)src).ints, from, len);
	count += len;
    }
    /**
       Remove elements starting at position pos.
    */
    public final void removeAt(int pos, int len) {
	// count drops first, so count - pos is the number of trailing survivors: count 10, pos 2, len
	// 3 copies 5 values from 5 down to 2.
	count -= len;
	if (pos < count) {
	    System.arraycopy(ints, pos + len, ints, pos, count - pos);
	}
    }
    /**
       Do a binary search over the whole array to find the position of a
       value.  If found, returns a non-negative position; otherwise,
       returns a negative number in which -(i + 1) is the position where
       the value should be inserted to preserve the sort.  Non-negative
       result is the position of a matching, not necessarily unique, key.

       @param v an int
       @returns a non-negative position, or a negative idx for inserting
    */
    public final int bsearch(int v) {
	int n = count;
	int i = 0, j = n - 1;
	int[] a = this.ints;
	while (i <= j) {
	    int k = (i + j) >> 1;
	    int test;
	    if ((test = a[k]) < v) {
		i = k + 1;
	    } else if (test > v) {
		j = k - 1;
	    } else {
		return k;
	    }
	}
	// i ends at the first position holding a larger value, so i 2 returns -3; an empty array
	// returns -1.
	return -(i + 1);
    }
    /**
       Do a binary search to find the position of a value.  If found,
       returns a non-negative position; otherwise, returns a negative
       number in which -(i + 1) is the position where the value should
       be inserted to preserve the sort.  Non-negative result is the
       position of a matching, not necessarily unique, key.
       from/to define the search range, from is the low position to search
       to is one-past-the-last position to search, so to search the whole
       array, do bsearch(key, 0, count).  Allows searching segments
       of the array to accelerate binary search.  from == to is allowed and
       assumes the element is not found but returns the expected position
       of the insertion.

       @param v the key to locate
       @param from lower bound for search range
       @param to one past the upper bound of the search range
       @returns a non-negative position of a matching value, or
       -(insertion_position + 1).
    */
    public final int bsearch(int v, int from, int to) {
	int i = from;
        // to is exclusive; with from == to the loop is skipped and -(from + 1) comes back.
        int j = to - 1;
	int[] a = this.ints;
	while (i <= j) {
	    int k = (i + j) >> 1;
	    int test;
	    if ((test = a[k]) < v) {
		i = k + 1;
	    } else if (test > v) {
		j = k - 1;
	    } else {
		return k;
	    }
	}
	return -(i + 1);
    }
    /**
       Do a binary search over the whole array to find the position of a
       value.  If found, returns a non-negative position; otherwise,
       returns a negative number in which -(i + 1) is the position where
       the value should be inserted to preserve the sort.  Non-negative
       result is the position of a matching, not necesarily unique, key.

       @param v contains the value to find
       @returns a non-negative position, or a negative idx for inserting
       to preserve the order.
    */
    public final int bsearch(Object v) {
	return bsearch(toInt(v));
    }
    public final int bsearch(Object v, int from, int to) {
	return bsearch(toInt(v), from, to);
    }
    /**
     * No order check is made, so the binary-search methods only work afterwards if values were
     * appended in ascending order.
     */
    public final void append(int val) {
	ensureCapacity(1);
	ints[count++] = val;
    }
    public final int binsert(int val) {
	// Fast path for ascending input: skips the search when the value sorts after the last element.
	if ((count == 0) || (val > ints[count - 1])) {
	    // value goes after the last element; append it
	    ensureCapacity(1);
	    ints[count++] = val;
	    // After the append the value sits at count - 1, so -count is -(position + 1): count 4
	    // appends at 4 and returns -5.
	    return -count;
	} else {
	    int pos = bsearch(val);
	    if (pos < 0) {
		// On a match nothing is inserted, so this method never adds a second equal value.
		insertAt(-pos - 1, val);
	    }
	    return pos;
	}
    }
    public void binsert(VArray srcArr, int destLow, int destHi) {
	// Merges a sorted set of values into a sorted range of this array;
	// source values equal to a destination value replace it.
	// @param srcArr  source array of values to insert
	// @param destLow min index to search/insert into destArray
	// @param destHi max index to search/insert into destArray

	int srcCount = srcArr.count;
	// destHi is used as one past the last destination position; the source and destLow..destHi-1
	// must both be sorted ascending, and srcArr must be an IntArray.
	if (srcCount == 0) {
	    return;
	} else if (destLow == destHi) {
	    // Empty destination range: the source can be inserted as a block.
	    insertAt(destLow, srcArr, 0, srcCount);
	} else {
	    /* ============================================================
	       We merge the src array into the dest.
             ============================================================ */
	    ensureCapacity(srcCount);
	    // open a gap equal to the src size
	    openGap(this.ints, destLow, srcCount);
	    // count grows by the full source size now; slots left over by equal pairs are removed
	    // again at the end.
	    count += srcCount;
	    int[] src = ((IntArray)srcArr).ints;
	    int destIdx = destLow;  // next position to fill in dest
	    int srcIdx = 0;  // next position to read in src
	    // Current values in dest and src; if either pointer
	    // moves, we update the current values with the
	    // current position.
	    int dPos = destLow + srcCount;
	    // The old range now sits at destLow+srcCount..dMax-1. destIdx starts srcCount slots behind
	    // dPos and only closes in when a source value takes a slot without a match, so no unread
	    // dest entry is overwritten.
	    int dMax = destHi + srcCount;
	    int dValue = this.ints[dPos];
	    int sValue = src[srcIdx];
	    while (true) {
		// Only the sign of comp is used; zero means equal values, and the source value then
		// replaces the dest one. A compare, unlike a difference, cannot overflow.
		int comp = Integer.compare(dValue, sValue);
		if (comp < 0) {
		    // move current value in dest to destIdx, increment idx
		    // and pos to saved position
		    this.ints[destIdx++] = this.ints[dPos++];
		    if (dPos == dMax) {
			// pointer has reached end of dest
			break;
		    } else {
			dValue = this.ints[dPos]; // get current value
		    }
		} else {
		    this.ints[destIdx++] = src[srcIdx++];
		    if (comp == 0) {
			// values are equal; replace existing dest value by
			// incrementing the pos
			++dPos;
		    }
		    if ((srcIdx == srcCount) || (dPos == dMax)) {
			// pointer has reached end of src or dest
			break;
		    }
		    sValue = src[srcIdx];  // get current value
		    if (comp == 0) {
			// if values are equal, dest pointer is moving, get
			// new dValue
			dValue = this.ints[dPos]; // get current value
		    }
		}
	    }
	    // one of the arrays has reached its end; there may be still
	    // be unmerged entries in either dest or src
	    while (dPos < dMax) {
		// no more source entries; copy entries in dest to end
		this.ints[destIdx++] = this.ints[dPos++];
	    }
	    // At most one of these two loops does any work, since the merge stopped with src or dest
	    // exhausted.
	    while (srcIdx < srcCount) {
		// no more destination entries; copy entries in src to end
		this.ints[destIdx++] = src[srcIdx++];
	    }
	    // now we may need to shift array left to take up any unused
	    // entries; only happens if some values were ignored due to
	    // equal values.
	    int emptyCount = dMax - destIdx;
	    // Each equal pair leaves one slot unused: dest 1 3 5 merged with source 3 4 writes 1 3 4 5
	    // into five slots, so one is removed.
	    if (emptyCount > 0) {
		removeAt(destIdx, emptyCount);
	    }
	}
    }
    public final int binsert(Object v) {
	return binsert(toInt(v));
    }
    /**
       Remove an int from a sorted set using binary search.
       @param v int to be removed, expressed as an int.
       @returns true if key was found and deleted.
    */
    public final boolean bremove(int v) {
	int pos = bsearch(v);
	if (pos < 0) {
	    return false;
	} else {
	    // With duplicate values, only the entry the search lands on is removed.
	    removeAt(pos);
	    return true;
	}
    }
    /**
       Remove an element from a sorted set using binary search.
       If the value's class is not Integer, the method will throw a
       ClassCastException.
       @param value value to be removed
       @returns true if key was found and deleted.
    */
    public final boolean bremove(Object value) {
	return bremove(toInt(value));
    }
    public final VArray splitAt(int i) {
	int n = count - i;
	count = i;
	IntArray right =
	    new IntArray(n + 2);
	right.count = n;
	// This array keeps values 0..i-1 in a fresh array with two spare slots; right gets the
	// remaining n values in n + 2 slots.
	int [] l = new int[i + 2];
	System.arraycopy(ints, 0, l, 0, i);
	System.arraycopy(this.ints, i, right.ints, 0, n);
	ints = l;
	return right;
    }
    public final int[] toArray()
    {
	// Returns a copy of exactly count values, so spare capacity is left out and later changes to
	// this array do not show in it.
	int[] r = new int[count];
	System.arraycopy(ints, 0, r, 0, count);
	return r;
    }
    public final int pop() {
	// expects count > 0
	return ints[--count];
    }

}
