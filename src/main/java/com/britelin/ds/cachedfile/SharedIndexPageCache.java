package com.britelin.ds.cachedfile;

/**
 * Static view of the two shared index page caches of SharedSegmentArray. First-level sizes below 4
 * become 4, and second-level sizes below 8 become 8.
 */
public class
SharedIndexPageCache {
    
    private SharedIndexPageCache(){}
    
    public static int getFirstLevelCacheSize()  {return SharedSegmentArray.firstLevelCache.getSize();}
    public static void setFirstLevelCacheSize(int aSize) {SharedSegmentArray.firstLevelCache.setSize(aSize < 4 ? 4 : aSize);}
    
    public static int getSecondLevelCacheSize()  {return SharedSegmentArray.secondLevelCache.getSize();}
    public static void setSecondLevelCacheSize(int aSize) {SharedSegmentArray.secondLevelCache.setSize(aSize < 8 ? 8 : aSize);}

    public static void clearCaches() {
        // second-level cache is cleared before the first-level cache
        SharedSegmentArray.secondLevelCache.clear();
        SharedSegmentArray.firstLevelCache.clear();
    }
    
    public static long getFirstLevelCacheHits()   {return SharedSegmentArray.firstLevelCache.getCacheHits();}
    public static long getFirstLevelCacheMisses() {return SharedSegmentArray.firstLevelCache.getCacheMisses();}    
    public static long getSecondLevelCacheHits()   {return SharedSegmentArray.secondLevelCache.getCacheHits();}
    public static long getSecondLevelCacheMisses() {return SharedSegmentArray.secondLevelCache.getCacheMisses();}
    public static long getIndexPagesWrittenCount() {return Cluster.writeCount;}
    public static long getIndexPagesReadCount()  {return Cluster.tick;}
}
