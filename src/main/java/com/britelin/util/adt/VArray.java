/*
 * Base for value arrays whose first count slots, in storage held by each subclass, are in use.
 * Typed overloads of get, set, insertAt, bsearch, binsert and bremove throw unless a subclass
 * overrides the ones for its element type; prepend, append, contains, accept and the set methods
 * here dispatch to them. openGap, copyRange and removeRange move data in any array type with
 * System.arraycopy. The set view treats the elements as sorted ascending, so min and max are the
 * first and last.
 */
package com.britelin.util.adt;

public abstract class VArray implements MutableVSet
{
   final static String UNSUPPORTED_MSG = "Unsupported Method";

   /**
    * Number of used slots; the subclass storage can be longer.
    */
   protected int count;


   public final int size()
   {
      return count;
   }
   
   /**
    * Sets count directly without touching storage, so the caller must keep it within the storage
    * length.
    */
   public final void setSize(int n)
   {
      count = n;
   }

   public final Object first()
   {
      return get(0);
   }

   public Object last()
   {
      return get(count - 1);
   }

   public final Object popLast()
   {
      // The value is read before the finally block removes it, so the removed element is returned.
      int i = count - 1;

      try { return get(i); }
      finally { removeAt(i, 1); }
   }
   public final Object popFirst()
   {
      try { return get(0); }
      finally { removeAt(0, 1); }
   }

   public final void prepend(int v)        { insertAt(0, v); }
   public final void prepend(long v)       { insertAt(0, v); }
   public final void prepend(float v)      { insertAt(0, v); }
   public final void prepend(double v)     { insertAt(0, v); }
   public final void prepend(String v)     { insertAt(0, v); }
   public final void prepend(Object v)     { insertAt(0, v); }

   public void append(int v)        { insertAt(count, v); }
   /**
    * Not final, so LongArray overrides append(long) to write in place without shifting.
    */
   public void append(long v)       { insertAt(count, v); }
   public final void append(float v)      { insertAt(count, v); }
   public final void append(double v)     { insertAt(count, v); }
   public final void append(String v)     { insertAt(count, v); }
   public final void append(Object v)     { insertAt(count, v); }

   public final void removeAt(int i)   { removeAt(i, 1); }

   
   public int    getInt(int i)         { throw new RuntimeException(UNSUPPORTED_MSG); }
   public long   getLong(int i)        { throw new RuntimeException(UNSUPPORTED_MSG); }
   public float  getFloat(int i)       { throw new RuntimeException(UNSUPPORTED_MSG); }
   public double getDouble(int i)      { throw new RuntimeException(UNSUPPORTED_MSG); }
   public String getString(int i)      { throw new RuntimeException(UNSUPPORTED_MSG); }
   public abstract Object get(int i);

   public void set(int i, int v)          { throw new RuntimeException(UNSUPPORTED_MSG); }
   public void set(int i, long v)         { throw new RuntimeException(UNSUPPORTED_MSG); }
   public void set(int i, float v)        { throw new RuntimeException(UNSUPPORTED_MSG); }
   public void set(int i, double v)       { throw new RuntimeException(UNSUPPORTED_MSG); }
   public void set(int i, String v)       { throw new RuntimeException(UNSUPPORTED_MSG); }
   public abstract void set(int i, Object v);

   public void insertAt(int i, int v)          { throw new RuntimeException(UNSUPPORTED_MSG); }
   public void insertAt(int i, long v)         { throw new RuntimeException(UNSUPPORTED_MSG); }
   public void insertAt(int i, float v)        { throw new RuntimeException(UNSUPPORTED_MSG); }
   public void insertAt(int i, double v)       { throw new RuntimeException(UNSUPPORTED_MSG); }
   public void insertAt(int i, String v)       { throw new RuntimeException(UNSUPPORTED_MSG); }
   public abstract void insertAt(int i, Object v);
   
   public abstract void insertAt(int i, VArray v, int pos, int n);
   public abstract void removeAt(int p, int n);

   public int bsearch(int v)           { throw new RuntimeException(UNSUPPORTED_MSG); }
   public int bsearch(long v)          { throw new RuntimeException(UNSUPPORTED_MSG); }
   public int bsearch(float v)         { throw new RuntimeException(UNSUPPORTED_MSG); }
   public int bsearch(double v)        { throw new RuntimeException(UNSUPPORTED_MSG); }
   public int bsearch(String v)        { throw new RuntimeException(UNSUPPORTED_MSG); }
   public abstract int bsearch(Object v); 
   public int bsearch(int v, int from, int to) { throw new RuntimeException(UNSUPPORTED_MSG); }
   public int bsearch(long v, int from, int to){ throw new RuntimeException(UNSUPPORTED_MSG); }
   public int bsearch(float v, int from, int to){ throw new RuntimeException(UNSUPPORTED_MSG); }
   public int bsearch(double v, int from, int to){ throw new RuntimeException(UNSUPPORTED_MSG); }
   public int bsearch(String v, int from, int to){ throw new RuntimeException(UNSUPPORTED_MSG); }
   public abstract int bsearch(Object v, int from, int to);   

   public int binsert(int v)         { throw new RuntimeException(UNSUPPORTED_MSG); }
   public int binsert(long v)         { throw new RuntimeException(UNSUPPORTED_MSG); }
   public int binsert(double v)       { throw new RuntimeException(UNSUPPORTED_MSG); }
   public int binsert(String v)       { throw new RuntimeException(UNSUPPORTED_MSG); }  
   public abstract int binsert(Object v); 

   public final void binsert(VArray src)
   {
      binsert(src, 0, count);
   }

   public abstract void binsert(VArray src, int from, int to);
   
   public boolean bremove(int v)        { throw new RuntimeException(UNSUPPORTED_MSG); }
   public boolean bremove(long v)        { throw new RuntimeException(UNSUPPORTED_MSG); }
   public boolean bremove(float v)        { throw new RuntimeException(UNSUPPORTED_MSG); }
   public boolean bremove(double v)        { throw new RuntimeException(UNSUPPORTED_MSG); }
   public boolean bremove(String v)        { throw new RuntimeException(UNSUPPORTED_MSG); } 
   public abstract boolean bremove(Object v);

   public abstract VArray splitAt(int pos);


   /**
    * Moves [pos, count) up by n; the caller must already have room for count + n and raise count
    * afterwards. Nothing moves when pos equals count.
    */
   final void openGap(Object dest, int pos, int n)
   {
      if (pos < count)
         System.arraycopy(dest, pos, dest, pos + n, count - pos);
   }

   /**
    * Opens a gap of n at pos and fills it from src[pos0, pos0 + n).
    */
   final void copyRange(Object dest, int pos, Object src, int pos0, int n)
   {
      openGap(dest, pos, n);
      System.arraycopy(src, pos0, dest, pos, n);
   }

   /**
    * Lowers count by n and moves the remaining tail down over [pos, pos + n).
    */
   final void removeRange(Object dest, int pos, int n)
   {
      count -= n;
      if (pos < count)
         System.arraycopy(dest, pos + n, dest, pos, count - pos);
   }


   /**
    * Each contains reports whether bsearch finds the value, so it throws for types whose bsearch
    * is not overridden.
    */
   public final boolean contains(int v)       { return bsearch(v)    >= 0; }
   public final boolean contains(long v)       { return bsearch(v)    >= 0; }
   public final boolean contains(float v)       { return bsearch(v)    >= 0; }
   public final boolean contains(double v)      { return bsearch(v)    >= 0; }
   public final boolean contains(String v)      { return bsearch(v)    >= 0; }
   public final boolean contains(Object v)      { return bsearch(v)    >= 0; }

   
   // From MutableVSet

   public final void insert(Object el)        { binsert(el); }
   public void insertAll(VSet collection)   { VUtil.insertAll(this, collection); }
   public final void remove(Object el)        { bremove(el); }
   public void removeAll(VSet collection)   { VUtil.removeAll(this, collection); }
   
   /**
    * Removing from 0 to size() moves nothing, since the run ends at count.
    */
   public final void removeAll()
   {
      removeAt(0,size());
   }
   
   /**
    * Assumes ascending order, so the minimum is the first element.
    */
   public final Object removeMin()
   {
      return popFirst();
   }
   
   public final Object removeMax()
   {
      return popLast();
   }

   public final Object removeAny() 
   {
      // Takes the last element, whose removal needs no shifting.
      return popLast();
   }


   // From VSet 
   
   public final Object min()          { return first(); }
   public final Object max()          { return last(); }
   public final Object any()       { return first(); }

   /**
    * Visits elements from min through max in order, with a null bound leaving that side open, and
    * returns true as soon as the visitor returns true. A min that is absent starts at its
    * insertion point; a found max is included. Example: on [2, 4, 6, 8] with min 3 and max 6,
    * first is 1 and last is 3, so 4 and 6 are visited.
    */
   public boolean accept(Object min, Object max, Visitor visitor)
   {
      int first = 0;
      int last = count;
   
      if (min != null)
      {
         first = bsearch(min);
         
         if (first < 0)
            first = -first - 1;
      }
   
      if (max != null)
      {
         last = bsearch(max);
         
         if (last < 0)
            last = -last - 1;
         else
            last = last + 1;
      }
      
      for (int i = first; i < last; i = i + 1)
      {
         if (visitor.visit(get(i)))
            return true;
      }
      
      return false;
   }

   /**
    * Does nothing here; LongArray and StringArray override it to shrink their storage.
    */
   public void normalize(int factor)
   {
   }
}
