package com.britelin.ds.cachedfile;

/**
 * Static view of the block cache shared by all CachedFile instances. Sizes below 3 are raised to
 * 3.
 */
public class
SharedFileDataCache {

    private SharedFileDataCache(){}
    
    public static int getSize() {return CachedFile.sharedBlockCache.getSize();}
    public static void setSize(int aSize) {CachedFile.sharedBlockCache.setSize(aSize < 3 ? 3 : aSize);}
    
    public static void clear() {CachedFile.sharedBlockCache.clear();}
    public static long getCacheHits() {return CachedFile.sharedBlockCache.getCacheHits();}
    public static long getCacheMisses() {return CachedFile.sharedBlockCache.getCacheMisses();}
    public static long getFileBuffersRead() {return CachedFile.loadCount;}
    public static long getFileBuffersWritten() {return CachedFile.flushCount;}
    
}
