package com.britelin.util.adt;

/**
Insertable VArray for doubles.
*/
public class DoubleArray extends VArray
{
    /**
     * The binary-search and merge methods assume doubles is sorted ascending over 0..count-1.
     */
    static final double[] emptyDoubles = new double[0];
    /* underlying array of doubles */
    double doubles[];
    /*
      Extracts the double value from the Object, hoping the Object
      will be a Double object, because if not, it's ClassCastException time.
    */
    static final double toDouble(Object v)
    {
	// Only a Double is accepted; a Float or Integer throws ClassCastException as well.
	return ((Double)v).doubleValue();
    }
    /**
       Create an empty double array.
    */
    public DoubleArray()
    {
	doubles = emptyDoubles;
    }
    /**
       Create a double array with specified capacity.
    */
    public DoubleArray(int len)
    {
	doubles = new double[len];
    }
    final void ensureCapacity(int adding)
    {
	// rely on VArray to keep track of size
        // if we don't have enough room, get some more
        if ((adding + count) > doubles.length) {
	    // Grows to count + max(adding, count / 3) slots, e.g. count 30 adding 2 gives 40.
	    int incr = Math.max(adding, count / 3);
            double temp[] = new double[count + incr];
            System.arraycopy(doubles, 0, temp, 0, count);
            doubles = temp;
        }
    }
    /**
       Get the value at a specified index as a primitive.
    */
    public double getDouble(int i)
    {
	return doubles[i];
    }
    /**
       Get the value at a specified index as a new Double object.
       The method getDouble(i) returns the value as a primitive.
    */
    public final Object get(int i)
    {
	// A new Double is built per call; getDouble avoids the allocation.
	return new Double(doubles[i]);
    }
    /**
       Set the value at a specified index as a primitive.
    */
    public final void set(int i, double v)
    {
	doubles[i] = v;
    }
    /**
       Set the value at a specified index from an Object.
       Value is assumed to be a Double.
    */
    public final void set(int i, Object v)
    {
	doubles[i] = toDouble(v);
    }
    /**
       Insert a primitive double.
    */
    public final void insertAt(int pos, double val)
    {
	ensureCapacity(1);
	openGap(doubles, pos, 1);
	doubles[pos] = val;
	count++;
    }
    /**
       Insert an Object value at a position.

       @param pos insertion position
       @param v value to insert, a Double
    */
    public final void insertAt(int pos, Object v)
    {
	insertAt(pos, toDouble(v));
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
	// Capacity is grown first so copyRange has room; src must be a DoubleArray or the cast throws.
	ensureCapacity(len);
	copyRange
	    (doubles, pos, ((DoubleArray)src).doubles, from, len);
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
	    System.arraycopy(doubles, pos + len, doubles, pos, count - pos);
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
    public final int bsearch(double val)
    {
	int n = count;
	int i = 0, j = n - 1;
	while (i <= j) {
	    int k = (i + j) >> 1;
	    double test = doubles[k];
	    // 0.0 and -0.0 are neither less nor greater than each other, so either one finds the
	    // other.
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
    public final int bsearch(double val, int from, int to)
    {
	int i = from;
        // to is exclusive; with from == to the loop is skipped and -(from + 1) comes back.
        int j = to - 1;
	while (i <= j) {
	    int k = (i + j) >> 1;
	    double test = doubles[k];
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

       @param key the key to find, a Double
       @returns a non-negative position, or a negative idx for inserting
       the key.
    */
    public final int bsearch(Object key)
    {
	return bsearch(toDouble(key));
    }
    /**
       Do a binary search to find the position of a value.  If found,
       returns a non-negative position of a matching key.  Otherwise,
       returns a negative number, -(i + 1), where i is the position
       where the value should be inserted to preserve the sort.  from/to
       define the search range, specified so from <= i < to.  Allows
       searching segments of the array to accelerate binary search.

       @param key the value to locate, assumed to be a Double
       @param from lower bound for search range
       @param to one past the upper bound of the search range
       @returns a non-negative position of a matching value, or
       -(insertion_position + 1).

    */
    public final int bsearch(Object key, int from, int to)
    {
	return bsearch(toDouble(key), from, to);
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
	// must both be sorted ascending, and srcArr must be a DoubleArray.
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
	    openGap(this.doubles, destLow, srcCount);
	    // count grows by the full source size now; slots left over by equal pairs are removed
	    // again at the end.
	    count += srcCount;
	    double[] src = ((DoubleArray)srcArr).doubles;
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
	    double dValue = this.doubles[dPos];
	    double sValue = src[srcIdx];
	    while (true) {
		// Only the sign of comp is used; zero, including 0.0 against -0.0, counts as equal, and
		// the source value then replaces the dest one.
		double comp = dValue - sValue;
		if (comp < 0) {
		    // move current value in dest to destIdx, increment idx
		    // and pos to saved position
		    this.doubles[destIdx++] = this.doubles[dPos++];
		    if (dPos == dMax) {
			// pointer has reached end of dest
			break;
		    } else {
			dValue = this.doubles[dPos]; // get current value
		    }
		} else {
		    this.doubles[destIdx++] = src[srcIdx++];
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
			dValue = this.doubles[dPos]; // get current value
		    }
		}
	    }
	    // one of the arrays has reached its end; there may be still
	    // be unmerged entries in either dest or src
	    while (dPos < dMax) {
		// no more source entries; copy entries in dest to end
		this.doubles[destIdx++] = this.doubles[dPos++];
	    }
	    // At most one of these two loops does any work, since the merge stopped with src or dest
	    // exhausted.
	    while (srcIdx < srcCount) {
		// no more destination entries; copy entries in src to end
		this.doubles[destIdx++] = src[srcIdx++];
	    }
	    // now we may need to shift array left to take up any unused
	    // entries; only happens if some values were ignored due to
	    // equal values.
	    int emptyCount = dMax - destIdx;
	    // Each equal pair leaves one slot unused: dest 1.0 2.0 3.0 merged with source 2.0 2.5
	    // writes 1.0 2.0 2.5 3.0 into five slots, so one is removed.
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
    public final int binsert(double key)
    {
	int pos = bsearch(key);
	if (pos < 0) {
	    // On a match nothing is inserted, so this method never adds a second equal value.
	    insertAt(-pos - 1, key);
	}
	return pos;
    }
    /**
       Insert an Object key into a sorted set using binary search, unless
       an equal value is already present; delegates to the double version
       of the method.  The value is cast to Double, so any other type
       will cause a ClassCastException.

       @param key value to be inserted
       @returns the search result: a non-negative position if the value was
       already present, otherwise -(insertion_position + 1)
    */
    public final int binsert(Object key)
    {
	return binsert(toDouble(key));
    }
    /**
       Remove an element from a sorted set using binary search.
       @param key key to be removed
       @returns true if key was found and deleted.
    */
    public final boolean bremove(double key)
    {
	int pos = bsearch(key);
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
       If the value's class is not Double, the method will
       throw a ClassCastException.
       @param key value to be removed
       @returns true if key was found and deleted.
    */
    public final boolean bremove(Object key)
    {
	return bremove(toDouble(key));
    }
    public final VArray splitAt(int i)
    {
	int n = count - i;
	count = i;
	DoubleArray right =
	    new DoubleArray(n + 2);
	right.count = n;
	// This array keeps values 0..i-1 in a fresh array with two spare slots; right gets the
	// remaining n values in n + 2 slots.
	double [] l = new double[i + 2];
	System.arraycopy(doubles, 0, l, 0, i);
	System.arraycopy(this.doubles, i, right.doubles, 0, n);
	doubles = l;
	return right;
    }

}
