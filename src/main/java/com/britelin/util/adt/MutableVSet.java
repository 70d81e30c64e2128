package com.britelin.util.adt;

/**
 * A VSet that allows the contained elements to be changed.
 */
public interface MutableVSet extends VSet
{
   void insert(Object element);   
   void insertAll(VSet vset);

   void remove(Object element);
   void removeAll(VSet vset);
   void removeAll();

   /**
    * Each removing variant returns the element it took out.
    */
   Object removeMin();   
   Object removeMax();
   Object removeAny();
}
