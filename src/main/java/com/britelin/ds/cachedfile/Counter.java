package com.britelin.ds.cachedfile;

/**
 * The Counter class keeps the used and freed lengths of extents relative
 * to a threshold position.
 * 
 */
final class Counter
{
    /**
     * Extents starting below this position are counted as freed.
     */
    long threshold;
    
    /**
     * Extents starting
     * <i>at or above</i> threshold are used while extents starting <b>below</b>
     * the threshold are freed. The used count is inremented with extent length,
     * while the freed are incremented with the freed extent length.
     */
    long used, freed;
    
    /**
     * Replace an extent by a new one.
     * 
     * @param base position of the old extent
     * @param len length of the old extent (0 if there is none)
     * @param len2 length of the new extent
     */
    final synchronized void update(final long base, final int len, final int len2)
    {
        // A length of 0 means there is no old extent to account for.
        if (len > 0)
        {
            // An old extent below the threshold goes into freed instead of being taken from used;
            // with threshold 100, base 50 and len 8, freed rises by 8.
            if (base >= threshold)
                used -= len;
            else
                // if behind threshold its actually freed
                freed += len;
        }
        // The new extent's length is always added to used.
        used += len2;
    }
        
    final synchronized void addUsed(int amt)
    {
        used += amt;
    }
    
    final synchronized long getUsed()
    {
        return used;
    }
    
    final synchronized long getLive()
    {
        return used-freed;
    }
    
    final synchronized void setUsed(long val)
    {
        used = val;
    }
    
    final synchronized void resetWith(long baseIndex)
    {
        // remove the freed amount from used
        used -= freed;
        freed = 0;
        threshold = baseIndex;
    }
    
    final synchronized void clearFreed()
    {
        freed = 0;
    }
    
    /** Checks if the given extent position is below the threshold */
    final boolean isBelow(long base)
    {
        return base < threshold;
    }
    
    final void copyFrom(Counter other)
    {
        used = other.used;
        freed = other.freed;
        threshold = other.threshold;
    }
}
