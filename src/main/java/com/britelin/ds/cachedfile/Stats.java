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
     * Hits and misses are those of both cluster caches.
     */
    public static long getInsertCount()
    {
        return SharedSegmentArray.writeCount;
    }

    public static long getEvictCount()
    {
        return SharedSegmentArray.evictCount;
    }

    public static long getFlushCount()
    {
        return Cluster.writeCount;
    }

    public static long getHitCount()
    {
        return SharedSegmentArray.firstLevelCache.getHits() + SharedSegmentArray.secondLevelCache.getHits();
    }

    public static long getMissCount()
    {
        return SharedSegmentArray.firstLevelCache.getMisses() + SharedSegmentArray.secondLevelCache.getMisses();
    }

    public static long getAllocCount()
    {
        return SharedSegmentArray.allocationCount;
    }
}
