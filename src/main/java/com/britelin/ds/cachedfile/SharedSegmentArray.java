/*
 * Maps integer segment ids to extents in a shared file through a three-level tree: a root cluster
 * held by the array, then first-level and second-level clusters of 256 slots each. Non-root
 * clusters live in two static MapCaches shared by all arrays. These caches call notifyCreate to
 * load or allocate a missing cluster and notifyRemove to flush one on eviction. A cluster is
 * locked when fetched and must be unlocked by whoever fetched it. Public operations synchronize on
 * the data server and check access before reading or updating slots. write appends encoded bytes
 * and frees the old extent, and saveHeader flushes cached clusters and appends a new header
 * holding the root cluster, moving location.
 */
package com.britelin.ds.cachedfile;

import com.britelin.config.Config;
import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.IllegalDataServerAccessException;
import com.britelin.ds.IllegalSegmentIndexException;
import com.britelin.ds.InternalDataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.MapCache;
import com.britelin.util.adt.LongArray;
import com.britelin.util.adt.ObjectArray;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

/**
 * Segment array stored in a shared file. Segment extents are indexed by a
 * root cluster, first level clusters and second level clusters.
 */
final class SharedSegmentArray extends SegmentArray 
    implements MapCache.ItemFactory {
        
  /**
   * Both caches are static, so clusters of every array compete for the same entries; each item is
   * keyed by this array as factory plus a cluster index.
   */
  static final MapCache firstLevelCache = new MapCache(101);
  static final MapCache secondLevelCache = new MapCache(1013);

  static long allocationCount, freeCount;
  static long readCount, writeCount;
  static long bytesWritten, bytesRead, evictCount;
  
  final FileDataServer dataServer;
  final Defragger defragger;
  final Cluster rootCluster;

  /**
   * location is where the current header was last appended; savedLocation is the header last
   * accepted by resetLocation, and delete frees both when they differ.
   */
  Extent savedLocation, location;
  int segmentCount;
  /**
   * Head of the free-id list, threaded through the key field of each freed slot; -1 when the list
   * is empty.
   */
  int firstFreeId = -1;
  /**
   * One past the highest id ever handed out; ids at or above it are out of range.
   */
  int segmentIdLimit;
  boolean modified, deleted;

  final Extent saveHeader() throws IOException {
    if (modified) {      
      // Cached second- and first-level clusters of this array are flushed but stay cached before
      // the root cluster data is serialized.
      syncClusters(true, false);

      Output keysOut = new Output(64);
      keysOut.writeUTF(segment_array_id);
      keysOut.writeInt(segmentCount);
      keysOut.writeInt(firstFreeId);
      keysOut.writeInt(segmentIdLimit);

      int clusterSize = rootCluster.size;
      keysOut.writeInt(clusterSize);

      CachedFile file = getPageStorage();
      // Appending keys and root data under the file lock keeps them adjacent, so one extent of
      // keysSize + clusterLen covers the whole header; the index store moves from the old extent's
      // length to the new one.
      synchronized (file) {
        int keysSize = keysOut.getLength();
        long keysPos = file.append(keysOut.getData(), 0, keysSize);

        int clusterLen = clusterSize * (8 + 1);
        file.append(rootCluster.data, 0, clusterLen);

        getIndexStore().update(location.base, location.length, (keysSize + clusterLen));
        location = new Extent(keysPos, (keysSize + clusterLen));
      }
      modified = rootCluster.dirty = false;
    }
    return location;
  }

  final void commit() {
    // Each cluster's dirty mark is cleared and it is removed from both caches with no flush call,
    // then the modified state is cleared.
    releaseAllClusters();
    modified = rootCluster.dirty = false;
  }


  void fail(String msg, Exception x) {
    throw new InternalDataServerException(msg, dataServer, x);
  }

 
  final Counter getIndexStore() {
    // While a defragger owns this array, space is counted in, and clusters are read from, the
    // defragger's file instead of the server's.
    return (defragger != null) ? defragger.space : dataServer.usage; 
  }
  
  final CachedFile getPageStorage() {
    return (defragger != null) ? defragger.defragFile : dataServer.cachedFile;    
  }

  /** Read a segment array from a shared file. **/
  SharedSegmentArray(FileDataServer dataServer, Extent location) throws IOException {
    super(null);
    this.dataServer = dataServer;
    this.defragger = null;
    this.savedLocation = this.location = location;
    
    // Fields are read in the order saveHeader writes them, and the root cluster is built from the
    // rest of the header.
    Input keysIn = dataServer.openInput(location);
    this.segment_array_id = keysIn.readUTF().intern();
    this.segmentCount = keysIn.readInt();
    this.firstFreeId = keysIn.readInt();
    this.segmentIdLimit = keysIn.readInt();
    this.rootCluster = new Cluster(this, keysIn);
  }

  /** Create a new segment array **/
  SharedSegmentArray(FileDataServer dataServer, String id, Defragger defragger) {
    super(id);
    this.dataServer = dataServer;
    this.defragger = defragger;
    this.savedLocation = this.location = new Extent();
    this.rootCluster = new Cluster(this);    
  }


  /** Clone a segment array **/
  SharedSegmentArray(SharedSegmentArray base, Defragger defragger) {
    super(base.getId());
    this.dataServer = base.dataServer;
    this.defragger = defragger;
    modified = true; // mark modified to save a new header when stored
    this.savedLocation = this.location = new Extent();
    // A clone starts with an empty root cluster; no segment extents are copied from base.
    this.rootCluster = new Cluster(this);
  }


  final void markModified() {
    // Only the first change after a save flags the server's handles as stale, or the defragger as
    // committing, so repeated writes do not repeat the signal.
    if (!modified) {
      modified = true;
      if (defragger == null) {
        dataServer.handlesStale = true;
      } else {
        defragger.committing = true;
      }
    }
  }

  
  /** Unlock cluster in second level node cache. **/
  static void releaseCluster(Cluster cluster) {
    if (cluster != null) {
      secondLevelCache.unlock(cluster);
    }    
  }
  
  /**
   * Replace a segment array node into second level cache.
   */
  final Cluster replaceCluster(int segmentId, Cluster old) {
    // If the segment falls in the same cluster as old, the caller keeps its lock; otherwise old is
    // unlocked and the new cluster comes back locked, so the caller holds exactly one lock.
    int clusterIndex = segmentId >>> 8;
    if (old != null) {
      if (clusterIndex == old.getKey()) {
        return old;
      } else {
        secondLevelCache.unlock(old);     
      }
    }
    return (Cluster)secondLevelCache.get(this, clusterIndex);
  }
  
  /** Load second level (bottom) node and lock in cache. **/
  final Cluster loadSecondLevelCluster(int segmentId) {
    // The low eight bits pick a slot and the rest the cluster: segment 70000 lives in second-level
    // cluster 273 at slot 112.
    return (Cluster)secondLevelCache.get(this, segmentId >>> 8);
  }
  
  /** Load first level node and lock in cache. **/
  final Cluster loadFirstLevelCluster(int segmentId) {
    // Called with a second-level cluster index, so the first-level cluster is id >>> 16: index 273
    // gives first-level cluster 1, whose slot 17 points at cluster 273.
    return (Cluster)firstLevelCache.get(this, segmentId >>> 8);    
  }


  /**
   * Create a new node when requested by the cluster cache. 
   * Second level clusters are located through their first level cluster,
   * first level clusters through the root cluster.
   */
  public final MapCache.CacheItem notifyCreate(MapCache cache, int index) {
    try {
      // cluster level: 1 = first level, 2 = second level
      int type;
      long key;
      int value;
      if (cache != firstLevelCache) {
        // The parent stays locked only while its entry is read or allocated, and the finally block
        // unlocks it even on failure.
        Cluster parent = loadFirstLevelCluster(index);
        try {
          int valueIndex = index & 0xff;     
          // Ids grow one at a time, so a second-level cluster not yet stored is the parent's next
          // slot, at exactly parent.size.
          if (valueIndex == parent.size) {
            // allocate new cluster
            parent.allocate(valueIndex); 
            type = 2;
            return new Cluster(this, index, type);
          } else {
            // load existing cluster
            type = 2;
            key = parent.getKey(valueIndex);
            value = parent.getValue(valueIndex);
          } 
        } finally {
          firstLevelCache.unlock(parent);
        }
      } else {
        // load from root cluster
        if (index == rootCluster.size) {
          // allocate
          rootCluster.allocate(index); 
          type = 1;
          return new Cluster(this, index, type);
        } 
        // The root slot index equals the first-level cluster index; the slot holds that cluster's
        // stored position and encoded length.
        key = rootCluster.getKey(index);
        value = rootCluster.getValue(index);
        type = 1;
      }
        
      // load cluster data    
      Cluster.tick++;
      CachedFile file = getPageStorage();
      // Cluster bytes are decoded with the same segment codec used for segment data.
      Input in = dataServer.segmentAccess.readRange(file, key, value);
      return new Cluster(this, index, type, in);
      
    } catch (IOException x) {
      if (FileDataServer.logger.logFatal()) {
        FileDataServer.logger.logFatal(this, "reading cluster failed", x);
      }
      // The read failure reaches the caller; the cache stores nothing.
      fail("reading cluster failed", x);
      return null;
    }
  }

  /**
   * Called to get rid of a cached cluster.
   */
  public final void notifyRemove(MapCache cache, MapCache.CacheItem item) {
    // Eviction writes the cluster out first; a write failure is logged and raised as
    // InternalDataServerException from inside the cache.
    evictCount++;
    try {
      ((Cluster)item).flush();
    } catch (IOException x) {
      if (FileDataServer.logger.logFatal()) {
        FileDataServer.logger.logFatal(this, "writing cluster failed", x);
      }
      fail("writing cluster failed", x);
    }
  }
  


  final boolean isModified() {
    // True when flagged, or when a header has been appended since resetLocation last accepted one.
    return modified || savedLocation != location;
  }


  final void syncClusters(boolean includeRootClusters, boolean release) throws IOException {
    FlushVisitor fv = new FlushVisitor(release);
    // Second-level clusters are flushed before first-level ones; the first error stops further
    // flushes, skips the first-level pass and is thrown.
    secondLevelCache.forEachMatching(fv, this);
    if (fv.lastError == null && includeRootClusters) 
      firstLevelCache.forEachMatching(fv, this);
    if (fv.lastError != null) throw fv.lastError;    
  }


  class FlushVisitor implements MapCache.ItemVisitor {
    IOException lastError;
    boolean keepCached; 

    FlushVisitor(boolean keep) {
      this.keepCached = keep;
    }
    
    public void visit(MapCache cache, MapCache.CacheItem item) { 
      if (lastError != null) return;
      try {
        ((Cluster)item).flush();        
        // keepCached is the release flag passed to syncClusters; when it is true, each flushed
        // cluster is removed from the cache.
        if (keepCached) {
          cache.remove(item);
        }
      } catch (IOException x) {
        if (FileDataServer.logger.logFatal()) {
          FileDataServer.logger.logFatal(this, "writing cluster failed: ", x);
        }
        lastError = x;
      }
    }
    
  }

  class ReleaseVisitor implements MapCache.ItemVisitor {
    public void visit(MapCache cache, MapCache.CacheItem item) { 
      ((Cluster)item).clearDirty();
      cache.remove(item);
    }    
  }
  
  

  final void resetLocation() {
    savedLocation = location;
  }

  final void releaseAllClusters() {
    ReleaseVisitor rv = new ReleaseVisitor();
    secondLevelCache.forEachMatching(rv, this);
    firstLevelCache.forEachMatching(rv, this);
  }
  

  final void releaseAllSegments() {
    // clear all extents from bottom level clusters
    for (int i = 0; i < segmentIdLimit; i += 1<<8) {
      Cluster cluster = loadSecondLevelCluster(i);
      int end = Math.min(i + (1<<8), segmentIdLimit);      
      for (int n = i; n < end; n++) {
        long key = cluster.getKey(n & 0xff);
        int value = cluster.getValue(n & 0xff);
        // An update to size 0 frees the extent, as free does for a single segment.
        dataServer.update(key, value, 0);      
      }
      cluster.dirty = false;
      secondLevelCache.remove(cluster);
    }
    
    // clear all extents from center level clusters
    for (int i = 0; i < segmentIdLimit; i += 1<<16) {
      Cluster cluster = loadFirstLevelCluster(i >>> 8);
      int end = Math.min(i + (1<<16), segmentIdLimit);      
      // Each first-level cluster covers 65536 ids; stepping by 256 visits one slot per
      // second-level cluster and frees that cluster's stored bytes.
      for (int n = i; n < end; n += 1<<8) {
        int k = (n >>> 8) & 0xff;
        long key = cluster.getKey(k);
        int value = cluster.getValue(k);
        dataServer.update(key, value, 0);      
      }
      cluster.dirty = false;
      firstLevelCache.remove(cluster);
    }

    // clear all extents from root level cluster
    for (int n = 0; n < segmentIdLimit; n += 1<<16) {
      // Root slot n >>> 16 holds the extent of first-level cluster n >>> 16.
      long key = rootCluster.getKey(n >>> 16);
      int value = rootCluster.getValue(n >>> 16);
      dataServer.update(key, value, 0);      
    }
    // With an empty root, a later saveHeader writes no cluster entries.
    rootCluster.size = 0;
    rootCluster.dirty = false;
  }


  /** Load and lock the node containing the segment index. **/
  final Cluster getAllocatedCluster(int segmentId) {
    // Out-of-range ids throw before any cluster is loaded; a free slot unlocks its cluster before
    // throwing, so only a returned cluster stays locked for the caller to unlock.
    if (segmentId < 0 || segmentId >= segmentIdLimit) {
      throw new IllegalSegmentIndexException(this, "segment id out of bounds: " + segmentId);
    }
    Cluster cluster = loadSecondLevelCluster(segmentId);
    if (cluster.isFree(segmentId & 0xff)) {
      secondLevelCache.unlock(cluster);
      throw new IllegalSegmentIndexException(this, "segment id is not allocated: " + segmentId);
    } else {
      return cluster;
    }
  }

  /** Load and lock the node containing the segment index. If not found return null. **/
  final Cluster findCluster(int segmentId) {
    // Same checks as getAllocatedCluster, but a miss returns null instead of throwing.
    if (segmentId < 0 || segmentId >= segmentIdLimit) {
      return null;
    }
    Cluster cluster = loadSecondLevelCluster(segmentId);
    if (cluster.isFree(segmentId & 0xff)) {
      secondLevelCache.unlock(cluster);
      return null;
    } else {
      return cluster;
    }
  }


  /********** public interface ***********/

  /** Return the data server instance. **/
  public DataServer getDataServer() {
    return dataServer;
  }

  final void checkReadAccess() {
    if (deleted) {
      throw new IllegalDataServerAccessException("read", this);
    }
    dataServer.ensureReadable();
  }

  final void checkWriteAccess() {
    if (deleted) {
      throw new IllegalDataServerAccessException("write", this);
    }
    dataServer.ensureWritable();
  }

  public int getSegmentCount() {
    synchronized (dataServer) {
      checkReadAccess();
      return segmentCount;
    }
  }

  public int getMaxSegmentIdUsed() {
    synchronized (dataServer) {
      checkReadAccess();
      return segmentIdLimit - 1;
    }
  }

  public int allocate() {
    dataServer.signalDefragmenter();
    synchronized (dataServer) {
      checkWriteAccess();
      allocationCount++;
      Cluster cluster = null;
      int id;
      try {
        // Freed ids are reused first by popping the list head from the slot's key: after freeing 5
        // then 9, allocate returns 9 and firstFreeId becomes 5.
        if (firstFreeId >= 0) {
          // reuse existing segment id
          id = firstFreeId;
          cluster = loadSecondLevelCluster(id);
          firstFreeId = (int)cluster.getKey(id & 0xff);
        } else {
          // allocate a new index   
          id = segmentIdLimit++;
          // A new id may fall in a cluster not yet stored, which notifyCreate allocates in its
          // parent.
          cluster = loadSecondLevelCluster(id);
        }
        cluster.allocate(id & 0xff);
      } finally {
        releaseCluster(cluster);
      }     

      segmentCount++;
      Defragger listener = dataServer.defragger;
      if (listener != null) {
        listener.freeBlock(this, id);
      }
      return id; // return unshifted key
    }
  }

  public void free(int id) {
    dataServer.signalDefragmenter();
    synchronized (dataServer) {
      checkWriteAccess();
      Cluster cluster = null;
      int oldFirstFreeId;
      try {
        cluster = getAllocatedCluster(id);

        // free extent
        int valueIndex = id & 0xff;
        long key = cluster.getKey(valueIndex);
        int value = cluster.getValue(valueIndex);
        // The old extent's space is released before the slot is reused to hold the free-list link.
        dataServer.update(key, value, 0);

        // clear extent data
        oldFirstFreeId = firstFreeId;
        // A free slot keeps the previous list head as its key and -1 as its length, which
        // getSegmentSize reports as -1.
        cluster.set(valueIndex, firstFreeId, -1);
        freeCount++;

      } finally {
        releaseCluster(cluster);
      }
      firstFreeId = id;      
      segmentCount--;
      Defragger listener = dataServer.defragger;
      if (listener != null) {
        listener.updateBlock(this, id, oldFirstFreeId);
      }
    }
  }
  

  /**
   * Called to initiate a prefetch operation.
   * @param segmentIds a array of segment indices.
   */
  public void prefetch(int[] segmentIds) {
    
    dataServer.signalDefragmenter();
    synchronized (dataServer) {
      // Prefetching is advisory: access failures and uncached files end it quietly, and negative
      // or unallocated ids are skipped.
      try {
        checkReadAccess();
      } catch (Exception x) {
        return;
      }
      if (!dataServer.cachedFile.isCached()) {
        // only cached files are prefetched
        return;
      }

      // find blocks to prefetch
      Extent[] ranges = new Extent[segmentIds.length];      
      int extents = 0;
      for (int i = 0; i < segmentIds.length; i++) {
        int segmentId = segmentIds[i];
        if (segmentId < 0) {
          continue;
        }
        Cluster cluster = null;
        int extent = 0;
        try {
          cluster = findCluster(segmentId);
          if (cluster != null) {
            int valueIndex = segmentId & 0xff;
            extent = cluster.getValue(valueIndex);
            // Zero-length segments need no pages and are not queued, but the stats still count
            // every non-negative id.
            if (extent > 0) {
              long pos = cluster.getKey(valueIndex);
              ranges[extents++] = new Extent(pos, extent);            
            }
          }
        } finally {
          if (cluster != null) secondLevelCache.unlock(cluster);
        }

        // update stats
        readCount++;
        bytesRead += extent; 
      }
      
      if (extents > 0) {
        // sort segments
        LongArray keys = new LongArray(extents);      
        ObjectArray ids = new ObjectArray(extents);      
        keys.append(ranges[0].base);      
        ids.append(ranges[0]);      
        for (int i = 1; i < extents; i++) {
          Extent e = ranges[i];
          // binsert returns a negative insertion point, which is decoded here, or the index of a
          // base already present, which is skipped. ids stays in the same order as keys, so pages
          // are fetched in ascending file order.
          int at = keys.binsert(e.base);
          if (at < 0) ids.insertAt(-at - 1, e);
        }
  
        // prefetch pages in ascending order
        for (int i = 0; i < ids.size(); i++) {
          Extent e = (Extent)ids.get(i);
          try {
            dataServer.cachedFile.prefetch(e.base, e.length);  
          } catch (IOException x) {
            // A failed prefetch is logged and the remaining ranges are still fetched.
            FileDataServer.logger.error(this, "Prefetch Failed", x);
          }        
        }
      }
    }
  }
  
  public Input read(int segmentId) throws DataServerException {
    dataServer.signalDefragmenter();
    synchronized (dataServer) {
      checkReadAccess();
      long pos;
      int extent;
      Cluster cluster = null;
      try {
        cluster = getAllocatedCluster(segmentId);
        // Position and length are copied while the cluster is locked; it is unlocked before the
        // codec reads, which still runs under the server lock.
        pos = cluster.getKey(segmentId & 0xff);
        extent = cluster.getValue(segmentId & 0xff);
      } finally {
        if (cluster != null) secondLevelCache.unlock(cluster);
      }
      readCount++;
      bytesRead += extent;
      try {
        // The caller should close the returned Input; with DeflateSegmentCodec, closing returns a
        // pooled buffer.
        return dataServer.segmentAccess.readRange(dataServer.cachedFile, pos, extent);
      } catch (IOException x) {
        throw new DataServerException("Segment Read Failed (" + this + "@" + segmentId + ")", x);    
      }
    }
  }

  public boolean isSegmentAllocated(int segmentId) {
    synchronized (dataServer) {
      checkReadAccess();
      // Out-of-range ids give false without loading any cluster.
      if (segmentId < 0 || segmentId >= segmentIdLimit) {
        return false;
      }
      Cluster cluster = null;
      try {
        cluster = loadSecondLevelCluster(segmentId);
        return !cluster.isFree(segmentId & 0xff);
      } finally {
        if (cluster != null) secondLevelCache.unlock(cluster);
      }
    }   
  }

  public int getSegmentSize(int segmentId) throws DataServerException {
    synchronized (dataServer) {
      checkReadAccess();
      if (segmentId < 0 || segmentId >= segmentIdLimit) {
        return -1;
      }
      Cluster cluster = null;
      try {
        cluster = loadSecondLevelCluster(segmentId);
        int size = cluster.getValue(segmentId & 0xff);
        // The slot holds the encoded length, which the codec turns into the decoded size; free
        // slots, with length -1, give -1.
        return size >= 0 ? dataServer.segmentAccess.getSize(dataServer.cachedFile, cluster.getKey(segmentId & 0xff), size) : -1;
      } catch (IOException x) {
        throw new DataServerException("Segment Read Failed (" + this + "@" + segmentId + ")", x);
      } finally {
        if (cluster != null) secondLevelCache.unlock(cluster);
      }
    }   
  }

  public void write(int segmentId, byte[] buffer, int offset, int length) throws DataServerException {
    dataServer.signalDefragmenter();
    synchronized (dataServer) {
      checkWriteAccess();
      Cluster cluster = null;
      Extent newExtent = null;
      try {
        cluster = getAllocatedCluster(segmentId);
        long key = cluster.getKey(segmentId & 0xff);
        int oldSize = cluster.getValue(segmentId & 0xff);
        try {
          // write and store new location
          newExtent = dataServer.segmentAccess.encodeBytes(dataServer.cachedFile, buffer, offset, length);
        } catch (IOException x) {
          throw new DataServerException("Segment Write Failed (" + this + "@" + segmentId + ")", x);        
        }
        // The new bytes are appended before the slot changes, so a failed encode leaves the slot
        // pointing at its old extent.
        cluster.setRef(segmentId & 0xff, newExtent);
                
        // free old extent
        int newSize = newExtent.length;
        bytesWritten += newSize;
        // Space accounting moves from the old extent's length to the new one; the old bytes are
        // not overwritten in place.
        dataServer.update(key, oldSize, newSize);
                
      } finally {
        if (cluster != null) secondLevelCache.unlock(cluster);
      }
      writeCount++;
      markModified();
      Defragger listener = dataServer.defragger; 
      // With a defragger running, it is told of the new extent; otherwise the server may run its
      // periodic check.
      if (listener != null) {
        listener.relocateBlock(this, segmentId, newExtent);
      } else {
        dataServer.periodicCheck();
      }
    }
  }

  public void delete() {
    synchronized (dataServer) {
      checkWriteAccess();
      dataServer.beginDelete();
      
      // mark deleted
      releaseAllSegments();
      modified = false;      
      deleted = true;
      segmentIdLimit = 0;
      
      // drop keys
      if (savedLocation != location) {
        dataServer.update(location.base, location.length, 0);
      }
      dataServer.update(savedLocation.base, savedLocation.length, 0);
      
      // remove from the entry list
      dataServer.segmentArrays = DataServerFormat.removeEntry(dataServer.segmentArrays, this);
    }
  }
  
  public final String toString() {
    return "SegmentArray(" 
      + getPageStorage().getFile()
      + "[" + segment_array_id + "]"
      + ",  size=" + segmentCount 
      + "/" + segmentIdLimit
      + ")"; 
  }
  
  // cache size configuration
  static final String sharedCacheName = "com.britelin.ds.fds.SharedIndexPageCache";
  
  static {
    // The configured sizes default to the same values the two caches are built with above.
    SharedIndexPageCache.setFirstLevelCacheSize(Config.getSectionInt(sharedCacheName, "FirstLevelCacheSize", 101));
    SharedIndexPageCache.setSecondLevelCacheSize(Config.getSectionInt(sharedCacheName, "SecondLevelCacheSize", 1013));
  }  

  
}
