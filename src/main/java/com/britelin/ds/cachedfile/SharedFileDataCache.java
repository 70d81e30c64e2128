/*
 * Static facade over the block cache shared by all CachedFile instances, exposing its hit, miss,
 * load and flush counters and letting callers resize or clear it; sizes below 3 buckets are raised
 * to 3.
 */
package com.britelin.ds.cachedfile;

public class
SharedFileDataCache {

    private SharedFileDataCache(){}
    
    public static int getSize() {return CachedFile.sharedBlockCache.getBucketCount();}
    public static void setSize(int aSize) {CachedFile.sharedBlockCache.resize(aSize < 3 ? 3 : aSize);}
    
    public static void clear() {CachedFile.sharedBlockCache.evictUnused();}
    public static long getCacheHits() {return CachedFile.sharedBlockCache.getHits();}
    public static long getCacheMisses() {return CachedFile.sharedBlockCache.getMisses();}
    public static long getFileBuffersRead() {return CachedFile.loadCount;}
    public static long getFileBuffersWritten() {return CachedFile.flushCount;}
    
}
