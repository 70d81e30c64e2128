package com.britelin.ds.cachedfile;

/**
 *
 * The <code>Stats</code> class provides access to cache statistics.
 *
 * @see com.britelin.ds.cachedfile.SharedSegmentArray
 *
 */
public class Stats
{
    private Stats()
    {
    }
    /**
     * Each getter returns the SharedSegmentArray counter named in its body, which need not match
     * the getter's own name.
     */
    public static long getInsertCount()
    {
        return SharedSegmentArray.writeCount;
    }

    public static long getEvictCount()
    {
        return SharedSegmentArray.bytesWritten;
    }

    public static long getFlushCount()
    {
        return SharedSegmentArray.readCount;
    }

    public static long getHitCount()
    {
        return SharedSegmentArray.bytesRead;
    }

    public static long getMissCount()
    {
        return SharedSegmentArray.allocationCount;
    }

    public static long getAllocCount()
    {
        return SharedSegmentArray.freeCount;
    }
}
