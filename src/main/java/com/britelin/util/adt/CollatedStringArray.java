package com.britelin.util.adt;

import java.text.CollationKey;
import java.text.RuleBasedCollator;

/**
   A VArray implementation for holding strings in sorted order, sorted per
   the Collator collation rules provided at creation.  The strings are stored
   in original form but are sorted based on the CollationKey's created for
   each string.
*/

public class CollatedStringArray extends VArray 
{
    /**
     * Strings are stored in original form; a CollationKey is built from the collator for every
     * comparison and every get, and none is stored.
     */
    static final String[] emptyArray = new String[0];
    String strings[];
    /* the collator used to sort the strings */
    final RuleBasedCollator collator;

    /**
       Create an empty collating string array with no capacity.
    */
    public CollatedStringArray(RuleBasedCollator rbc)
    {
	collator = rbc;
	strings = emptyArray;
    }
    /**
       Create an empty collating string array with specified capacity.
    */
    public CollatedStringArray(RuleBasedCollator rbc, int len)
    {
	collator = rbc;
	strings = new String[len];
    }
    /**
     * Grows to count + max(adding, count / 3) slots, e.g. count 9 adding 1 gives 12; an empty
     * array given one string gets exactly one slot.
     */
    final void ensureCapacity(int adding)
    {
	// rely on VArray to keep track of size
        // if we don't have enough room, get some more
        if ((adding + count) > strings.length) {
	    int incr = Math.max(adding, count / 3);
            String temp[] = new String[count + incr];
            System.arraycopy(strings, 0, temp, 0, count);
            strings = temp;
        }
    }
    final CollationKey toKey(String s)
    {
	// Keys passed in by callers are compared against keys from this collator, so they are assumed
	// to come from the same collator.
	return collator.getCollationKey(s);
    }    
    /**
       Get the original string from a CollationKey object.
    */
    final String sourceString(Object o)
    {
	return ((CollationKey)o).getSourceString();
    }
    
    /**
       Get the string at a specified index.
    */
    public final String getString(int i)
    {
	return strings[i];
    }
    /**
       Get the value at a specified index as an Object.
       Returns the CollationKey of the string at that index.
    */
    public final Object get(int i)
    {
	// Each call builds a new key, so repeated gets pay for key generation every time.
	return toKey(strings[i]);
    }
    /**
       Set the value at a specified index.  Value is assumed to be a String.
    */
    public final void set(int i, String s)
    {
	strings[i] = s;
    }
    /**
       Set the value at a specified index from an Object.
       Value is assumed to be a CollationKey.
    */
    public final void set(int i, Object v)
    {
	strings[i] = sourceString(v);
    }
    /**
       Insert a string.
    */
    public final void insertAt(int pos, String s)
    {
	ensureCapacity(1);
	openGap(strings, pos, 1);
	strings[pos] = s;
	count++;
    }
    /**
       Insert strings from another collating set; the two collating sets are
       assumed to be compatible.

       @param pos start position in destination
       @param src source of strings
       @param from start position in src
       @param len number of strings to add
    */
    public void insertAt(int pos, VArray src, int from, int len)
    {
	ensureCapacity(len);
	// Capacity is grown first so copyRange has room; src must be a CollatedStringArray or the cast
	// throws.
	copyRange
	    (strings, pos, ((CollatedStringArray)src).strings, from, len);
	count += len;
    }
    /**
       Insert an Object value at a position.  The value is expected to be
       an instance of CollationKey, whose String value is inserted; any
       other type will throw a ClassCastException.

       @param pos insertion position
       @param v value to insert, a CollationKey
    */
    public final void insertAt(int pos, Object v)
    {
	insertAt(pos, sourceString(v));
    }
    /**
       Remove elements starting at position pos.
    */
    public final void removeAt(int pos, int len)
    {
	// count drops first, so count - pos is the number of trailing survivors: count 10, pos 2, len
	// 3 copies 5 strings from 5 down to 2. Slots past the new count keep their old references.
	count -= len;
	if (pos < count) {
	    System.arraycopy(strings, pos + len, strings, pos, count - pos);
	}
    }    	
    /**
       Do a binary search to find the position of a value.  If found,
       returns a non-negative position; otherwise, returns a negative
       number in which -(i + 1) is the position where the value should
       be inserted to preserve the sort.  Non-negative result is the
       position of a matching, not necessarily unique, key.  This version
       of bsearch takes a collation key parameter, and does a binary search
       over the entire array.

       @param skey A CollationKey for the key to find
       @returns either a non-negative position of a matching value,
       or -(insertion_position + 1)
    */
    private final int indexOfKey(CollationKey skey)
    {
	int low = 0;
	int high = count - 1;
	while (low <= high) {
	    int mid = (low + high) >> 1;
	    // Each probe builds a key for strings[mid], so a search over n strings builds about log2 n
	    // keys.
	    int cmp = collator.getCollationKey(strings[mid]).compareTo(skey);
	    if (cmp < 0) {
		low = mid + 1;
	    } else if (cmp > 0) {
		high = mid - 1;
	    } else {
		return mid; // key found
	    }
	}
	// low ends at the first position whose key sorts after skey, so low 2 returns -3; an empty
	// array returns -1.
	return -(low + 1); // key not found.
    }
    /**
       Do a binary search to find the position of a value, accepting values
       whose collation key would fall in an array slice.  If found,
       returns a non-negative position; otherwise, returns a negative
       number in which -(i + 1) is the position where the value should
       be inserted to preserve the sort.  Non-negative result is the
       position of a matching, not necessarily unique, key.  from == to
       is legal and returns the insertion position from.

       @param k CollationKey whose position is to be found
       @param from search starting at this position
       @param to search ending before this position
       @returns a non-negative position of a matching value, or
       -(insertion_position + 1).
    */
    private final int indexOfKeyInRange(CollationKey k, int from, int to)
    {
	int low = from;
	// to is exclusive; with from == to the loop is skipped and -(from + 1) comes back.
	int high = to - 1;
	while (low <= high) {
	    int mid = (low + high) >> 1;
	    int cmp = collator.getCollationKey(strings[mid]).compareTo(k);
	    if (cmp < 0) {
		low = mid + 1;
	    } else if (cmp > 0) {
		high = mid - 1;
	    } else {
		return mid; // key found
	    }
	}
	return -(low + 1);  // key not found.
    }
    public int bsearch(String key)
    {
	return indexOfKey(toKey(key));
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
 
       @param key contains the value to add or locate
       @param from start search at this position
       @param to end search before this position
       @returns a non-negative position of a matching value, or
       -(insertion_position + 1).

    */
    public int bsearch(String key, int from, int to)
    {
	return indexOfKeyInRange(toKey(key), from, to);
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
 
       @param key a CollationKey or a String to add or locate
       @param from start search at this position
       @param to end search before this position
       @returns a non-negative position of a matching value, or
       -(insertion_position + 1).

    */
    public int bsearch(Object key, int from, int to)
    {
	if (key instanceof CollationKey) {
	    return indexOfKeyInRange((CollationKey)key, from, to);
	}
	// Anything that is not a CollationKey is cast to String and throws ClassCastException if it is
	// neither.
	return indexOfKeyInRange(toKey((String)key), from, to);	
    }
    /**
       Do a binary search over the whole array to find the position of a
       value.  If found, returns a non-negative position; otherwise,
       returns a negative number in which -(i + 1) is the position where
       the value should be inserted to preserve the sort.  Non-negative
       result is the position of a matching, not necesarily unique, key.

       @param key the key to find, a CollationKey or a String
       @returns a non-negative position, or a negative idx for inserting
       the key.
    */
    public int bsearch(Object key)
    {
	if (key instanceof CollationKey) {
	    return indexOfKey((CollationKey)key);
	}
	return indexOfKey(toKey((String)key));
    }
    /**
       Insert a value into a sorted set using binary search, unless an
       equal key is already present.

       @param key value to be inserted
       @returns the search result: a non-negative position if the key was
       already present, otherwise -(insertion_position + 1)
    */
    public int binsert(String key)
    {
	int pos = indexOfKeyInRange(toKey(key), 0, count);
	if (pos < 0) {
	    // On a match nothing is inserted, so this method never adds a second equal key.
	    insertAt(-pos-1, key);  
	}
	return pos;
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
	// must both already be sorted by this collator, and srcArr must be a CollatedStringArray.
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
	    openGap(this.strings, destLow, srcCount);
	    // count grows by the full source size now; slots left over by equal pairs are removed
	    // again at the end.
	    count += srcCount;
	    String[] src = ((CollatedStringArray)srcArr).strings;
	    int destIdx = destLow;  // next position to fill in dest
	    int srcIdx = 0;  // next position to read in src
	    // Current values in dest and src; if either pointer
	    // moves, we update the current values with the
	    // current position.
	    int dPos = destLow + srcCount;
	    // The old range now sits at destLow+srcCount..dMax-1. destIdx starts srcCount slots behind
	    // dPos and only closes in when a source string takes a slot without a match, so no unread
	    // dest entry is overwritten.
	    int dMax = destHi + srcCount;
	    CollationKey dValue = toKey(this.strings[dPos]);
	    CollationKey sValue = toKey(src[srcIdx]);
	    while (true) {
		// Ties fall to the else branch: the source string is written and the dest string skipped,
		// so the source replaces it.
		int comp = dValue.compareTo(sValue);
		if (comp < 0) {
		    // move current value in dest to destIdx, increment idx
		    // and pos to saved position
		    this.strings[destIdx++] = this.strings[dPos++];
		    if (dPos == dMax) {
			// pointer has reached end of dest
			break;
		    } else {
			dValue = toKey(this.strings[dPos]); // get current
		    }
		} else {
		    this.strings[destIdx++] = src[srcIdx++];
		    if (comp == 0) {
			// values are equal; replace existing dest value by
			// incrementing the pos
			++dPos;
		    }
		    if ((srcIdx == srcCount) || (dPos == dMax)) {
			// pointer has reached end of src or dest
			break;
		    }
		    sValue = toKey(src[srcIdx]);  // get current value
		    if (comp == 0) {
			// if values are equal, dest pointer is moving, get
			// new dValue
			dValue = toKey(this.strings[dPos]); // get current
		    }
		}
	    }
	    // one of the arrays has reached its end; there may be still
	    // be unmerged entries in either dest or src
	    while (dPos < dMax) {
		// no more source entries; copy entries in dest to end
		this.strings[destIdx++] = this.strings[dPos++];
	    }
	    // At most one of these two loops does any work, since the merge stopped with src or dest
	    // exhausted.
	    while (srcIdx < srcCount) {
		// no more destination entries; copy entries in src to end
		this.strings[destIdx++] = src[srcIdx++];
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
    /**
       Insert a value into a sorted set using binary search, unless an
       equal key is already present.

       @param key value to be inserted, a String or a CollationKey
       @returns the search result: a non-negative position if the key was
       already present, otherwise -(insertion_position + 1)
    */
    public int binsert(Object key)
    {
	if (key instanceof String) {
	    return binsert((String)key);
	}
	// Any non-String must be a CollationKey or the cast throws; the key's source string is what
	// gets stored.
	CollationKey ckey = (CollationKey)key;
	int pos = indexOfKey(ckey);
	if (pos < 0) {
	    insertAt(-pos-1, ckey.getSourceString());  
	}
	return pos;
    }
    /**
       Remove an element from a sorted set using binary search.
       @param value value to be removed
       @returns true if key was found and deleted.
    */
    public final boolean bremove(String value)
    {
	// With duplicate keys, only the entry the search lands on is removed.
	int pos = bsearch(value, 0, count);
	if (pos < 0) {
	    return false;
	} else {
	    removeAt(pos);
	    return true;
	}
    }
    /**
       Remove an element from a sorted set using binary search.
       If the value's class is not String or CollationKey, the method will
       throw a ClassCastException.
       @param value value to be removed
       @returns true if key was found and deleted.
    */
    public final boolean bremove(Object value)
    {
	if (value instanceof String) {
	    return bremove((String)value);
	}
	CollationKey key = (CollationKey)value;
	int pos = indexOfKey(key);
	if (pos < 0) {
	    return false;
	} else {
	    removeAt(pos);
	}
	return true;
    }
    /**
     * This array keeps strings 0..i-1 in a fresh array with two spare slots; right gets the
     * remaining n strings in n + 2 slots and shares the collator.
     */
    public VArray splitAt(int i)
    {
	int n = count - i;
	count = i;
	CollatedStringArray right =
	    new CollatedStringArray(collator, n + 2);
	right.count = n;
	String [] s = new String[i + 2];
	System.arraycopy(strings, 0, s, 0, i);
	System.arraycopy(this.strings, i, right.strings, 0, n);
	strings = s;
	return right;
    }

    /**
       Implement the Visitor accept to visit a range of strings.
       @param lo for sorted set, this is the first value of range of search,
       or null for to include the entire set.
       @param hi for sorted set, this is the last value of range of search,
       or null for to include the entire set.
       @param v callback implementation that visits values.
    */
    public boolean accept(Object lo, Object hi, Visitor v)
    {
	// With lo and hi both null every string is visited; if lo sorts after hi, from >= to and
	// nothing is visited. Returns true only when the visitor asked to stop.
	int from = 0;
	int to = count;
	// if a range is specified, find starting and ending positions
	if (lo != null) {
	    // lo and hi may each be a String or a CollationKey. A found lo starts the range at that
	    // position, so lo is inclusive.
	    from = bsearch(lo);
	    // if from >= 0 then we found and the search is complete;
	    // if (from < 0) then -(from + 1) is the insert position,
	    // which is what we seek.
	    if (from < 0) {
		from = -(from + 1);
	    }
	}
	if (hi != null) {
	    to = bsearch(hi);
	    // if to < 0, the item does not match the hi range key, which
	    // is what we seek.
	    if (to < 0) {
		to = -(to + 1);
	    } else {
                // if to >= 0, we found the key that terminates the range
                // which makes the insert position one position later.
                to++;
	    }
	}
	// now visit the range of items, from <= i < to
	for (int i = from; i < to; i++) {
	    // call visitor's visit method so it can do its thing
	    if (v.visit(strings[i])) return true;
	}
	// Reached when every string in the range was visited without the visitor asking to stop.
	return false;
    }
}
