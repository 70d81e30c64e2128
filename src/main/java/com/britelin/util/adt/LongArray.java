/*
 * Stores long values in a growable array whose first count slots are in use, and offers positional
 * edits plus sorted-set operations that assume ascending order. Inserts call ensureCapacity first
 * and shift with the inherited openGap or copyRange, which read the old count, so count rises only
 * after the shift. The Object overloads unbox through toLong and reuse the long versions.
 */
package com.britelin.util.adt;

public class LongArray extends VArray
{
   final static long[] EMPTY_LONGS = new long[0];

   long[] values;


   static final long toLong(Object o)
   {
      return ((Long)o).longValue();
   }


   public LongArray()
   {
      values = EMPTY_LONGS;
   }
   
   public LongArray(int size)
   {
      values = new long[size];
   }

   /**
    * Wraps the given array without copying it; count must not exceed its length.
    */
   public LongArray(long[] values, int count)
   {
      this.values = values;
      this.count = count;
   }

   /**
    * Grows by at least half of count: with count 10 and n 1 the new length is 10 + max(1, 5) = 15.
    */
   final void ensureCapacity(int n)
   {
      if (n + count > values.length)
      {
         long[] values = new long[count + Math.max(n, count >> 1)];
         System.arraycopy(this.values, 0, values, 0, count);
         this.values = values;
      }
   }


   public long   getLong(int i)           { return values[i]; }
   public final Object get(int i)         { return new Long(values[i]); }

   public final void set(int i, long v)         { values[i] = v; }
   public final void set(int i, Object v)       { values[i] = toLong(v); }
   public final void insertAt(int i, long v)
   {
      ensureCapacity(1);
      openGap(values, i, 1);

      values[i] = v;
      count++;
   }
   public final void insertAt(int i, Object v)
   {
      insertAt(i, toLong(v));
   }
   public void insertAt(int i, VArray src, int pos, int n)
   {
      ensureCapacity(n);
      copyRange(values, i, ((LongArray)src).values, pos, n);
      count += n;
   }
   /**
    * Moves the tail down over the removed run; nothing is copied when the run ends at count.
    */
   public final void removeAt(int p, int n)
   {
      count -= n;
      if (p < count)
         System.arraycopy(values, p + n, values, p, count - p);
   }


   /**
    * Returns the index of v, or -(insertion point + 1) when absent; the early check answers any v
    * above the last element as -(count + 1). On [2, 4, 6, 8], v 5 returns -3.
    */
   public final int bsearch(long v)
   {
      int first = 0;
      int last = count - 1;

      if (last >= 0  &&  v > values[last])
         return -last - 2;

      while (first <= last)
      {
         int mid = (first + last) >> 1;
         long val = values[mid];
         if (val < v)
            first = mid + 1;
         else if (val > v)
            last = mid - 1;
         else
            return mid;
      }

      return -(first + 1);
   }
   public final int bsearch(long v, int from, int to)
   {
      int first = from;
      int last = to - 1;

      if (last >= 0   &&  v > values[last])
         return -last - 2;

      while (first <= last)
      {
         int mid = (first + last) >> 1;
         long val = values[mid];
         if (val < v)
            first = mid + 1;
         else if (val > v)
            last = mid - 1;
         else
            return mid;
      }

      return -(first + 1);
   }
   public final int bsearch(Object v)
   {
      return bsearch(toLong(v));
   }
   public final int bsearch(Object v, int from, int to)
   {
      return bsearch(toLong(v), from, to);
   }


   public final void append(long v)
   {
      ensureCapacity(1);
      values[count++] = v;
   }

   public final int binsert(long v)
   {
      int ins = bsearch(v);
      if (ins < 0)
         insertAt(-ins - 1, v);
      return ins;
   }
   /**
    * Merges the sorted src into the sorted range [from, to). An empty range, or a src that starts
    * above values[to - 1], is copied whole; otherwise the in-place merge below runs, keeping one
    * copy where a src value equals a range value.
    */
   public void binsert(VArray src, int from, int to)
   {
      int n = src.count;
   
      if (n == 0)
         return;
   
      if (from == to)
      {
         insertAt(from, src, 0, n);
      }
      else if (values[to - 1] < ((LongArray)src).values[0])
      {
         insertAt(to, src, 0, n);
      }
      else
      {
         ensureCapacity(n);
   
         // Move the range [from, to) up by n so both sorted runs can be merged in place
         openGap(values, from, n);
         count += n;
   
         // v3 reads the shifted range up to v1 and v2 reads src; the write position from stays at
         // or below v3, since the gap is n slots wide.
         int v1 = to + n;
         int v2 = 0;
         int v3 = from + n;
   
         // Merge both sorted runs; equal values are kept once
   
         while (true)
         {
            // The ordering comes from comparing the two longs, which cannot overflow.
            long diff = Long.compare(values[v3], ((LongArray)src).values[v2]);
   
            if (diff < 0)
            {
               values[from++] = values[v3++];
   
               if (v3 == v1)
                  break;
   
               continue;
            }
   
            values[from++] = ((LongArray)src).values[v2++];
   
            // On a tie the src value was already written, so the equal range value is skipped.
            if (diff == 0)
               v3++;
   
            if (v2 == n  ||  v3 == v1)
               break;
         }
   
         // Copy whatever remains of either run
   
         while (v3 < v1)
            values[from++] = values[v3++];
   
         while (v2 < n)
            values[from++] = ((LongArray)src).values[v2++];
   
         // Drop the slots left free by duplicates
   
         n = v1 - from;
   
         // Example: src [3, 4] merged into [1, 3, 5] leaves 1, 3, 4, 5 with from 4 and v1 5, so
         // one slot is removed.
         if (n > 0)
            removeAt(from, n);
      }
   }
   public final int binsert(Object v)
   {
      return binsert(toLong(v));
   }

   public final boolean bremove(long v)
   {
      int del = bsearch(v);
      if (del >= 0)
      {
         removeAt(del, 1);
         return true;
      }
      return false;
   }
   public final boolean bremove(Object v)
   {
      return bremove(toLong(v));
   }

   /**
    * Keeps [0, pos) here and returns [pos, count) in a new LongArray; each side gets a fresh array
    * with two spare slots.
    */
   public final VArray splitAt(int pos)
   {
      int n = count - pos;
   
      count = pos;
   
      LongArray ans = new LongArray(n + 2);
      ans.count = n;
   
      long[] values = new long[pos + 2];
   
      System.arraycopy(this.values, 0, values, 0, pos);
      System.arraycopy(this.values, pos, ans.values, 0, n);
   
      this.values = values;
   
      return ans;
   }
   

   /**
    * Returns the backing array itself; only its first size() slots are valid.
    */
   final public long[] array()
   {
      return values;
   }
   
   // Shrinks the backing array to factor slots if it is larger and all values fit
   public void normalize(int factor)
   {
      if (count <= factor  &&  values.length > factor)
      {
         long[] values = new long[factor];
         System.arraycopy(this.values, 0, values, 0, count);
         this.values = values;
      }
   }
}
