/*
 * Static view of CachedFile's shared file-handle pool: sets its maximum size, never below 3, and
 * reports reuses as hits and file opens as misses.
 */
package com.britelin.ds.cachedfile;

public class
SharedFileHandleCache {

    private SharedFileHandleCache() {}
    
    public static int getSize() {return CachedFile.handlePool.getMaxSize();}
    
    public static void setSize(int aSize) {CachedFile.handlePool.setMaxSize(aSize < 3 ? 3 : aSize);}
    
    public static long getCacheHits()   {return CachedFile.reuseCount;}
    public static long getCacheMisses() {return CachedFile.fileOpenCount;}  
    
}
