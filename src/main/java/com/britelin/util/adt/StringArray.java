/*
 * Stores a list of strings as one shared char buffer plus an ends array, where string i spans
 * chars[startOf(i), ends[i]) and charCount counts the used chars. Edits in the middle move the
 * following chars with shiftChars and adjust the following ends with addToEnds, so ends stay
 * ascending and the buffer stays packed. Strings given to set, insertAt and bsearch first pass
 * through transform; ordering compares char codes, then length.
 */
package com.britelin.util.adt;

public class StringArray extends VArray
{
   final static int[] EMPTY_INTS = new int[0];
   final static char[] EMPTY_CHARS = new char[0];

   char[] chars = EMPTY_CHARS;
   int charCount;

   // ends[i] is the exclusive end offset of string i within chars
   int[] ends;

   
   private void ensureChars(int n)
   {
      if (n + charCount > chars.length)
      {
         // Adds 16 spare chars on top of growing by at least half: from an empty buffer, n 5 gives
         // 21 slots.
         char[] chars = new char[16 + charCount + Math.max(n, charCount >> 1)];
         System.arraycopy(this.chars, 0, chars, 0, charCount);
         this.chars = chars;
      }
   }

   /**
    * Moves [pos, charCount) by disp, which may be negative; callers update charCount themselves.
    */
   private void shiftChars(int pos, int disp)
   {
      if (disp == 0  ||  charCount <= pos)
         return;

      System.arraycopy(chars, pos, chars, pos + disp, charCount - pos);
   }

   /**
    * Adds disp to every end from index i up to count - 1, so callers run it while count covers
    * exactly the entries to adjust.
    */
   final void addToEnds(int i, int disp)
   {
      for (int j = count; j > i;)
         ends[--j] += disp;
   }

   /**
    * Replaces string i in place, shifting the tail by the length difference before copying so a
    * longer string does not overwrite its neighbour. Example: with "ab", "cde" (ends 2, 5),
    * putting "x" at 0 gives disp -1, ends 1, 4 and charCount 4.
    */
   private void replaceAt(int i, String str)
   {
      int pos = startOf(i);
      int p2 = ends[i];
   
      if (p2 < pos)
         p2 = ends[i] = pos;
   
      int n1 = p2 - pos;
      int n2 = str.length();
   
      int disp = n2 - n1;
   
      if (disp > 0)
         ensureChars(disp);
   
      shiftChars(p2, disp);
   
      str.getChars(0, n2, chars, pos);
   
      charCount += disp;
   
      ends[i] += disp;
   
      addToEnds(i + 1, disp);
   }

   final int startOf(int i)
   {
      return i == 0 ? 0 : ends[i - 1];
   }

   final static String asString(Object v)
   {
      return (String)v;
   }

   protected String transform(String s)
   {
      return s;
   }

   public StringArray()
   {
      ends = EMPTY_INTS;
   }
   
   public StringArray(int size)
   {
      ends = new int[size];
   }

   final void ensureEndCapacity(int n)
   {
      if (n + count > ends.length)
      {
         int[] ends = new int[count + Math.max(n, count >> 1)];
         System.arraycopy(this.ends, 0, ends, 0, count);
         this.ends = ends;
      }
   }

   public final String getString(int i)
   {
      int pos = startOf(i);
      return new String(chars, pos, ends[i] - pos);
   }
   public final Object get(int i)
   {
      return getString(i);
   }

   public final void set(int i, String v)
   {
      replaceAt(i, transform(v));
   }
   public final void set(int i, Object v)
   {
      replaceAt(i, transform(asString(v)));
   }
   /**
    * Appending copies straight to the buffer end. Otherwise the later ends move up one, string i
    * starts as empty at pos, and replaceAt copies its chars in and shifts the rest.
    */
   public final void insertAt(int i, String str)
   {
      str = transform(str);
      ensureEndCapacity(1);
      int pos = startOf(i);

      if (i == count)
      {
         int len = str.length();
         ensureChars(len);
         str.getChars(0, len, chars, pos);
         charCount += len;

         ends[i] = pos + len;
         count++;
         return;
      }

      System.arraycopy(ends, i, ends, i + 1, count - i);

      ends[i] = pos;
      count++;

      replaceAt(i, str);
   }
   public final void insertAt(int i, Object v)
   {
      insertAt(i, asString(v));
   }
   /**
    * Copies src strings [pos, pos + n) in one block, so n must be at least 1. Later ends are
    * raised by n2 while count still excludes the new entries; the copied src ends are then rebased
    * by pos0 - p1. These strings skip transform.
    */
   public void insertAt(int i, VArray src, int pos, int n)
   {
      ensureEndCapacity(n);
      int pos0 = startOf(i);

      StringArray a = (StringArray)src;
      int p1 = a.startOf(pos);
      int n2 = a.ends[pos + n - 1] - p1;

      ensureChars(n2);
      shiftChars(pos0, n2);
      System.arraycopy(a.chars, p1, chars, pos0, n2);
      charCount += n2;
      addToEnds(i, n2);

      copyRange(ends, i, ((StringArray)src).ends, pos, n);
      count += n;

      for (int disp = pos0 - p1, last = i + n; i < last; i++)
         ends[i] += disp;
   }
   /**
    * Rebasing and moving happen only when entries follow the removed run; removing a tail run just
    * lowers count and charCount.
    */
   public final void removeAt(int p, int n)
   {
      int p1 = startOf(p);
      int p2 = startOf(p + n);
      int n2 = p2 - p1;
   
      if (p + n < count)
      {
         addToEnds(p + n, -n2);
         System.arraycopy(ends, p + n, ends, p, count - n - p);
         shiftChars(p2, -n2);
      }
   
      count -= n;
      charCount -= n2;
   }

   /**
    * Compares string i with value char by char, then by length, as String.compareTo does: negative
    * when string i sorts first.
    */
   private int compareAt(int i, String value)
   {
      int pos = startOf(i);
      int len = ends[i] - pos;
      int n2 = value.length();
   
      int n3 = Math.min(len, n2);
   
      char[] chars = this.chars;
   
      for (int j = 0, p1 = pos; n3-- != 0;)
      {
         char c1 = chars[p1++];
         char c2 = value.charAt(j++);
   
         if (c1 != c2)
            return c1 - c2;
      }
      return len - n2;
   }

   private int compareToElement(int pos, StringArray src, int srcPos)
   {
      int len1 = ends[pos] - startOf(pos);
      int len2 = src.ends[srcPos] - src.startOf(srcPos);
      
      for (int len = Math.min(len1, len2), i = 0; i < len; i = i + 1)
      {
         if (chars[startOf(pos) + i] != src.chars[src.startOf(srcPos) + i])
         {
            return chars[startOf(pos) + i] - src.chars[src.startOf(srcPos) + i];
         }
      }
   
      return len1 - len2;
   }
   
   public int bsearch(String v)
   {
      int first = 0;
      int last = count - 1;
   
      v = transform(v);
   
      while (first <= last)
      {
         int mid = (first + last) >> 1;
         int cmp = compareAt(mid, v);
         if (cmp < 0)
            first = mid + 1;
         else if (cmp > 0)
            last = mid - 1;
         else
            return mid;
      }
   
      return -(first + 1);
   }
   public int bsearch(String v, int from, int to)
   {
      int first = from;
      int last = to - 1;
   
      v = transform(v);
   
      while (first <= last)
      {
         int mid = (first + last) >> 1;
         int cmp = compareAt(mid, v);
         if (cmp < 0)
            first = mid + 1;
         else if (cmp > 0)
            last = mid - 1;
         else
            return mid;
      }
   
      return -(first + 1);
   }
   public int bsearch(Object v)
   {
      return bsearch(asString(v));
   }
   public int bsearch(Object v, int from, int to)
   {
      return bsearch(asString(v), from, to);
   }
   
   public int binsert(String v)
   {
      int ins = bsearch(v);
      if (ins < 0)
         insertAt(-ins - 1, v);
      return ins;
   }
   /**
    * Merges the sorted src into the sorted range [from, to) one string at a time: j steps past
    * range strings less than or equal to src[i], then src[i] is inserted at j. An equal string is
    * therefore kept, placed after the existing one.
    */
   public void binsert(VArray src, int from, int to)
   {
      int n = src.count;
   
      if (n == 0)
         return;
   
      if (from == to)
      {
         insertAt(from, src, 0, n);
         return;
      }
      
      StringArray a = (StringArray)src;
      int size = a.size();
      int j = from;
      int i = 0;
      
      // Insert each src string before the first element of the range that is larger
      
      while (i < size && j < to)
      {
         if (compareToElement(j, a, i) <= 0)
         {
            j++;
            continue;
         }
         
         insertAt(j, a.getString(i++));
         to++;
      }
      
      // The rest of src goes after the range
      
      if (i < size)
         insertAt(j, a, i, size - i);
   }
   
   public int binsert(Object v)
   {
      return binsert(asString(v));
   }

   public boolean bremove(String v)
   {
      int del = bsearch(v);
      if (del >= 0)
      {
         removeAt(del);
         return true;
      }
      return false;
   }
   public boolean bremove(Object v)
   {
      return bremove(asString(v));
   }

   /**
    * Moves [pos, count) into a new StringArray with 16 spare chars and ends rebased to start at 0;
    * this array keeps [0, pos) and trims its buffer.
    */
   public VArray splitAt(int pos)
   {
      int n = count - pos;
   
      int p1 = startOf(pos);
      int n2 = ends[count - 1] - p1;
   
      charCount = p1;
      count = pos;
   
      StringArray ans = new StringArray(n + 2);
      ans.count = n;
      ans.chars = new char[n2 + 16];
      ans.charCount = n2;
   
      System.arraycopy(chars, p1, ans.chars, 0, n2);
      System.arraycopy(ends, pos, ans.ends, 0, n);
   
      ans.addToEnds(0, -p1);
   
      normalize(pos + 2);
   
      return ans;
   }

   public void normalize(int r)
   {
      // The argument is not used. The buffer is cut to charCount + 16 once more than 32 slots are
      // spare: charCount 10 in 50 slots gives 26.
      if (charCount + 32 < chars.length)
      {
         char[] chars = new char[charCount + 16];
         System.arraycopy(this.chars, 0, chars, 0, charCount);
         this.chars = chars;
      }
   }
   
   public Object last()
   {
      return getString(count - 1);
   }   
}
