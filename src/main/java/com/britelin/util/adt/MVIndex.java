package com.britelin.util.adt;

/**
 * An index that associates each key object with a set of value objects.
 */
public interface MVIndex extends VIndex
{
   int size();

   /**
    * Returns the number of value objects associated with the key object.
    */ 
   int   getValueSetSize(Object key);

   /**
    * Returns true iff the index contains at least one (key, x) pair where key is the key object
    * passed to the method.
    */ 
   boolean contains(Object key);

   /**
    * Returns true iff the collection contains a (key, value) pair where key is the key object passed
    * to the method  and value is the value object passed to the method.
    */ 
   boolean contains(Object key, Object value);
   
   /**
    * min and max follow whatever key order the implementation keeps. anyKey returns some key with
    * no fixed choice.
    */
   Object minKey();
   Object maxKey();
   Object anyKey();

   /**
    * Updates values to contain the same objects as the set of value objects associated with key. The
    * previous contents of values are erased before updating.
    */ 
   void getValues(Object key, MutableVSet values);

   void put(Object key, Object value);
   void put(Object key, VSet values);
   void remove(Object key);
   void remove(Object key, Object values);

   boolean acceptKeys(Object min, Object max, Visitor visitor);
   boolean acceptValues(Object min, Object max, Visitor visitor);
}
