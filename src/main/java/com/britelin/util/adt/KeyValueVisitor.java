package com.britelin.util.adt;

/**
   Interface implemented by a visitor, which is passed to a container's
   accept method.  The signature varies by container type.  A Visitor for
   a KeyValueArray has 2 arguments, the key and value.  A boolean visit
   return value lets the container know whether to end the visit immediately.
*/
public interface KeyValueVisitor
{
    /**
       Enumeration visitor that provides access to Objects.

       @param key The key for this value, as an Object
       @param value The value as an Object
       @return true if the container should end the visit

    */
    public boolean visit(Object key, Object value);
}
