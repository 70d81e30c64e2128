/*
 * Static facade over the two cache levels held by SharedSegmentArray and over Cluster's page
 * counters. Each level can be resized, with at least 4 buckets for the first and 8 for the second,
 * and its hits and misses read; clearCaches evicts unused entries from both levels.
 */
package com.britelin.ds.cachedfile;

public class
SharedIndexPageCache {
    
    private SharedIndexPageCache(){}
    
    public static int getFirstLevelCacheSize()  {return SharedSegmentArray.firstLevelCache.getBucketCount();}
    /**
     * A request for 2 buckets becomes 4; larger values pass through unchanged.
     */
    public static void setFirstLevelCacheSize(int aSize) {SharedSegmentArray.firstLevelCache.resize(aSize < 4 ? 4 : aSize);}
    
    public static int getSecondLevelCacheSize()  {return SharedSegmentArray.secondLevelCache.getBucketCount();}
    public static void setSecondLevelCacheSize(int aSize) {SharedSegmentArray.secondLevelCache.resize(aSize < 8 ? 8 : aSize);}

    public static void clearCaches() {
        // second-level cache is cleared before the first-level cache
        SharedSegmentArray.secondLevelCache.evictUnused();
        SharedSegmentArray.firstLevelCache.evictUnused();
    }
    
    public static long getFirstLevelCacheHits()   {return SharedSegmentArray.firstLevelCache.getHits();}
    public static long getFirstLevelCacheMisses() {return SharedSegmentArray.firstLevelCache.getMisses();}    
    public static long getSecondLevelCacheHits()   {return SharedSegmentArray.secondLevelCache.getHits();}
    public static long getSecondLevelCacheMisses() {return SharedSegmentArray.secondLevelCache.getMisses();}
    public static long getIndexPagesWrittenCount() {return Cluster.writeCount;}
    public static long getIndexPagesReadCount()  {return Cluster.tick;}
}
