package com.britelin.util.adt;

import java.util.Date;

/**
Insertable VArray for dates, stored as millisecond times.
*/
public class DateArray extends VArray
{
    /**
     * The binary-search and merge methods assume longs is sorted ascending over 0..count-1.
     */
    static final long[] emptyLongs = new long[0];
    /* underlying array of times */
    long longs[];
    /*
      Extracts the time value from the Object, expected to be a Long
      or a Date; otherwise it's ClassCastException time.
    */
    static final long toLong(Object v)
    {
	// A Long is taken as milliseconds as it is; any other value must be a Date or the cast throws.
	return (v instanceof Long) ? ((Long)v).longValue()
	    : ((Date)v).getTime();
    }
    /**
       Create an empty date array.
    */
    public DateArray()
    {
	longs = emptyLongs;
    }
    /**
       Create a date array with specified capacity.
    */
    public DateArray(int len)
    {
	longs = new long[len];
    }
    final void ensureCapacity(int adding)
    {
	// rely on VArray to keep track of size
        // if we don't have enough room, get some more
        if ((adding + count) > longs.length) {
	    // Grows to count + max(adding, count / 3) slots, e.g. count 30 adding 2 gives 40.
	    int incr = Math.max(adding, count / 3);
            long temp[] = new long[count + incr];
            System.arraycopy(longs, 0, temp, 0, count);
            longs = temp;
        }
    }
    /**
       Get the value at a specified index as a primitive.
    */
    public long getLong(int i)
    {
	return longs[i];
    }
    /**
       Get the value at a specified index as a new Date object.
       The method getLong(i) returns the value as a primitive.
    */
    public final Object get(int i)
    {
	// A new Date is built per call, so changing it leaves the stored time unchanged.
	return new Date(longs[i]);
    }
    /**
       Set the value at a specified index as a primitive.
    */
    public final void set(int i, long v)
    {
	longs[i] = v;
    }
    /**
       Set the value at a specified index from an Object.
       Value is assumed to be a Long or a Date.
    */
    public final void set(int i, Object v)
    {
	longs[i] = toLong(v);
    }
    /**
       Insert a primitive date.
    */
    public final void insertAt(int pos, long val)
    {
	ensureCapacity(1);
	openGap(longs, pos, 1);
	longs[pos] = val;
	count++;
    }
    /**
       Insert an Object value at a position.

       @param pos insertion position
       @param v value to insert, a Long or a Date
    */
    public final void insertAt(int pos, Object v)
    {
	insertAt(pos, toLong(v));
    }
    /**
       Insert a range of elements from a src array.
       @param pos start position in destination
       @param src source of elements
       @param from start position in src
       @param len number of elements to add
    */
    public void insertAt(int pos, VArray src, int from, int len)
    {
	// Capacity is grown first so copyRange has room; src must be a DateArray or the cast throws.
	ensureCapacity(len);
	copyRange
	    (longs, pos, ((DateArray)src).longs, from, len);
	count += len;
    }
    /**
       Remove elements starting at position pos.
    */
    public final void removeAt(int pos, int len)
    {
	// count drops first, so count - pos is the number of trailing survivors: count 10, pos 2, len
	// 3 copies 5 values from 5 down to 2.
	count -= len;
	if (pos < count) {
	    System.arraycopy(longs, pos + len, longs, pos, count - pos);
	}
    }
    /**
       Do a binary search over the whole array to find the position of a
       value.  If found, returns a non-negative position; otherwise,
       returns a negative number in which -(i + 1) is the position where
       the value should be inserted to preserve the sort.

       @param val the value to locate
       @returns the position if positive or if negative, the absolute value
       of the result - 1 is where the value should be inserted to maintain
       order.
    */
    public final int bsearch(long val)
    {
	int n = count;
	int i = 0, j = n - 1;
	while (i <= j) {
	    int k = (i + j) >> 1;
	    long test = longs[k];
	    if (test < val) {
		i = k + 1;
	    } else if (test > val) {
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
       position of a matching, not necesarily unique, key.
       from/to define the search range, from is the low position to search
       to is one-past-the-last position to search, so to search the whole
       array, do bsearch(key, 0, count).  Allows searching segments
       of the array to accelerate binary search.  from == to is allowed and
       assumes the element is not found but returns the expected position
       of the insertion.

       @param val the key to locate
       @param from lower bound for search range
       @param to one past the upper bound of the search range
       @returns a non-negative position of a matching value, or
       -(insertion_position + 1).
    */
    public final int bsearch(long val, int from, int to)
    {
	int i = from;
        // to is exclusive; with from == to the loop is skipped and -(from + 1) comes back.
        int j = to - 1;
	while (i <= j) {
	    int k = (i + j) >> 1;
	    long test = longs[k];
	    if (test < val) {
		i = k + 1;
	    } else if (test > val) {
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

       @param key the key to find, a Long or a Date
       @returns a non-negative position, or a negative idx for inserting
       the key.
    */
    public final int bsearch(Object key)
    {
	return bsearch(toLong(key));
    }
    /**
       Do a binary search to find the position of a value.  If found,
       returns a non-negative position of a matching key.  Otherwise,
       returns a negative number, -(i + 1), where i is the position
       where the value should be inserted to preserve the sort.  from/to
       define the search range, specified so from <= i < to.  Allows
       searching segments of the array to accelerate binary search.

       @param key the value to locate, either a Long or a Date
       @param from lower bound for search range
       @param to one past the upper bound of the search range
       @returns a non-negative position of a matching value, or
       -(insertion_position + 1).

    */
    public final int bsearch(Object key, int from, int to)
    {
	return bsearch(toLong(key), from, to);
    }
    /**
       Merge a sorted set of values into a sorted range of this array.
       Source values equal to a destination value replace it.
       @param srcArr  source array of values to insert
       @param destLow min index to search/insert into destArray
       @param destHi max index to search/insert into destArray
    */
    public void binsert(VArray srcArr, int destLow, int destHi)
    {
	// destHi is used as one past the last destination position; the source and destLow..destHi-1
	// must both be sorted ascending, and srcArr must be a DateArray.
	int srcCount = srcArr.count;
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
	    openGap(this.longs, destLow, srcCount);
	    // count grows by the full source size now; slots left over by equal pairs are removed
	    // again at the end.
	    count += srcCount;
	    long[] src = ((DateArray)srcArr).longs;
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
	    long dValue = this.longs[dPos];
	    long sValue = src[srcIdx];
	    while (true) {
		// Only the sign of comp is used; zero means equal times, and the source value then
		// replaces the dest one. A compare, unlike a difference, cannot overflow.
		long comp = Long.compare(dValue, sValue);
		if (comp < 0) {
		    // move current value in dest to destIdx, increment idx
		    // and pos to saved position
		    this.longs[destIdx++] = this.longs[dPos++];
		    if (dPos == dMax) {
			// pointer has reached end of dest
			break;
		    } else {
			dValue = this.longs[dPos]; // get current value
		    }
		} else {
		    this.longs[destIdx++] = src[srcIdx++];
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
			dValue = this.longs[dPos]; // get current value
		    }
		}
	    }
	    // one of the arrays has reached its end; there may be still
	    // be unmerged entries in either dest or src
	    while (dPos < dMax) {
		// no more source entries; copy entries in dest to end
		this.longs[destIdx++] = this.longs[dPos++];
	    }
	    // At most one of these two loops does any work, since the merge stopped with src or dest
	    // exhausted.
	    while (srcIdx < srcCount) {
		// no more destination entries; copy entries in src to end
		this.longs[destIdx++] = src[srcIdx++];
	    }
	    // now we may need to shift array left to take up any unused
	    // entries; only happens if some values were ignored due to
	    // equal values.
	    int emptyCount = dMax - destIdx;
	    // Each equal pair leaves one slot unused: dest 10 20 30 merged with source 20 25 writes 10
	    // 20 25 30 into five slots, so one is removed.
	    if (emptyCount > 0) {
		removeAt(destIdx, emptyCount);
	    }
	}
    }
    /**
       Insert a value into a sorted set using binary search, unless an
       equal value is already present.

       @param key value to be inserted
       @returns the search result: a non-negative position if the value was
       already present, otherwise -(insertion_position + 1)
    */
    public final int binsert(long key)
    {
	int pos = bsearch(key);
	if (pos < 0) {
	    // On a match nothing is inserted, so this method never adds a second equal time.
	    insertAt(-pos - 1, key);
	}
	return pos;
    }
    /**
       Insert an Object key into a sorted set using binary search, unless
       an equal value is already present.  If the value parameter is not
       a Long, expect an instance of Date; if it is not either of these
       expected type, a ClassCastException will be thrown with no helpful
       error message!  Delegates to the long version of the method.

       @param key value to be inserted
       @returns the search result: a non-negative position if the value was
       already present, otherwise -(insertion_position + 1)
    */
    public final int binsert(Object key)
    {
	return binsert(toLong(key));
    }
    /**
       Remove an element from a sorted set using binary search.
       @param key key to be removed
       @returns true if key was found and deleted.
    */
    public final boolean bremove(long key)
    {
	int pos = bsearch(key);
	if (pos < 0) {
	    return false;
	} else {
	    // With duplicate times, only the entry the search lands on is removed.
	    removeAt(pos);
	    return true;
	}
    }
    /**
       Remove an element from a sorted set using binary search.
       If the value's class is not Long or Date, the method will
       throw a ClassCastException.
       @param key value to be removed
       @returns true if key was found and deleted.
    */
    public final boolean bremove(Object key)
    {
	return bremove(toLong(key));
    }
    public final VArray splitAt(int i)
    {
	int n = count - i;
	count = i;
	DateArray right =
	    new DateArray(n + 2);
	right.count = n;
	// This array keeps values 0..i-1 in a fresh array with two spare slots; right gets the
	// remaining n values in n + 2 slots.
	long [] l = new long[i + 2];
	System.arraycopy(longs, 0, l, 0, i);
	System.arraycopy(this.longs, i, right.longs, 0, n);
	longs = l;
	return right;
    }

}
