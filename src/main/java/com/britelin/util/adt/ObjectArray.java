/*
 * Stores object references in a growable array with the same positional editing as the long array,
 * growing by a third of count instead of a half. Both bsearch overloads throw, so binsert, bremove
 * and contains reach that exception unless a subclass overrides bsearch; writeTo and readFrom
 * throw as well.
 */
package com.britelin.util.adt;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

public class ObjectArray extends VArray
{
   final static Object[] EMPTY_OBJECTS = new Object[0];

   public Object[] elements;

   public ObjectArray()
   {
      elements = EMPTY_OBJECTS;
   }
   
   public ObjectArray(int size)
   {
      elements = new Object[size];
   }

   final void ensureCapacity(int n)
   {
      if (n + count > elements.length)
      {
         // With count 9 and n 1 the new length is 9 + max(1, 3) = 12.
         Object[] elements = new Object[count + Math.max(n, count / 3)];
         System.arraycopy(this.elements, 0, elements, 0, count);
         this.elements = elements;
      }
   }

   public final Object get(int i)         { return elements[i]; }
   public final void set(int i, Object v) { elements[i] = v; }
   public final void insertAt(int i, Object v)
   {
      ensureCapacity(1);
      openGap(elements, i, 1);

      elements[i] = v;
      count++;
   }
   public void insertAt(int i, VArray src, int pos, int n)
   {
      ensureCapacity(n);
      copyRange(elements, i, ((ObjectArray)src).elements, pos, n);
      count += n;
   }

   public final void removeAt(int p, int n)
   {
      count -= n;
      // Only count shrinks; the array keeps its length.
      if (p < count)
         System.arraycopy(elements, p + n, elements, p, count - p);
   }

   public int bsearch(Object v)
   {
      throw new RuntimeException("not available");
   }
   
   public int bsearch(Object v, int from, int to)
   {
      throw new RuntimeException("not available");
   }
   /**
    * Inserts each src element that the search does not find in [from, to). from moves to the
    * insertion point and to widens by one, so with src in ascending order each later search covers
    * only the part at or after the last insertion.
    */
   public void binsert(VArray src, int from, int to)
   {
      int n = src.size();
      
      // Insert each value of src that is not yet present in [from, to)
      
      Object value;
      int pos;
      
      for (int i = 0; i < n; i = i + 1)
      {
         pos = bsearch(value = src.get(i), from, to);
         
         if (pos < 0)
         {
            insertAt(from = -pos - 1, value);
            to = to + 1;
         }
      }
   }
   
   public final int binsert(Object v)
   {
      int ins = bsearch(v);
      if (ins < 0)
         insertAt(-ins - 1, v);
      return ins;
   }

   public final boolean bremove(Object v)
   {
      int del = bsearch(v);
      if (del >= 0)
      {
         removeAt(del);
         return true;
      }
      return false;
   }

   /**
    * Splits as the long version does: this keeps [0, pos) and the returned array gets [pos,
    * count), each in a fresh array with two spare slots.
    */
   public final VArray splitAt(int pos)
   {
      int n = count - pos;
   
      count = pos;
   
      ObjectArray ans = new ObjectArray(n + 2);
      ans.count = n;
   
      Object[] elements = new Object[pos + 2];
   
      System.arraycopy(this.elements, 0, elements, 0, pos);
      System.arraycopy(this.elements, pos, ans.elements, 0, n);
   
      this.elements = elements;
   
      return ans;
   }
   
   public final void writeTo(Output output, boolean pointerAccess)
      throws IOException
   {
      throw new RuntimeException("not available");
   }

   public final void readFrom(Input input, boolean pointerAccess)
      throws IOException
   {
      throw new RuntimeException("not available");
   }
}
