/*
 * Wraps a RandomAccessFile with an optional 4096-byte block cache, an optional ".lock" file and,
 * for shared instances, a handle opened on demand and closed later through an LRU pool. Every
 * public operation brackets its work with acquire(), which counts a user and opens the handle if
 * needed, and release(), which may flush evicted dirty blocks and hands the handle to the pool
 * when the last user leaves. Blocks enter the MapCache through notifyCreate and leave through
 * notifyRemove. Dirty blocks stay in the sorted blocks/blockIndex lists until flushBlocks writes
 * them back. The monitor of `file` guards those lists, dirtyCount and refCount.
 */
package com.britelin.ds.cachedfile;

import com.britelin.config.Config;
import com.britelin.util.LruList;
import com.britelin.util.MapCache;
import com.britelin.util.MapCache.CacheItem;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.ObjectArray;
import com.britelin.util.io.Input;
import com.britelin.util.io.IoUtils;
import com.britelin.util.io.Output;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file wrapper implementing block caching, file-locking and file-sharing.
 * <p>
 * Cached blocks are held in a MapCache, by default one shared between all
 * CachedFile instances. Dirty blocks are written back on flush, close or sync.
 * <p>
 * Shared instances open their file handle on demand; a handle pool
 * closes unused handles when they are evicted from it.
 *
 * @see	com.britelin.util.MapCache
 */
class CachedFile
	implements MapCache.ItemFactory
{
	/**
	 * Process-wide statistics: block loads, block flushes, raw bytes moved, and handle reuses
	 * versus fresh opens by shared instances.
	 */
	static long loadCount = 0;
	static long flushCount = 0;
	static long bytesRead = 0;
	static long bytesWritten = 0;
	static long reuseCount = 0;
	static long fileOpenCount = 0;
	
	/**
	 * Also used as the monitor for refCount, dirtyCount and the dirty-block lists, so cache
	 * callbacks and release() can coordinate without holding this instance's lock.
	 */
	final File file;
	File lockFile;

	private boolean readOnly;
	private boolean shared;
	private boolean locked;
	private boolean cached;

	private boolean open;
	private RandomAccessFile raf;
	private CloseHandler closer;
	/**
	 * Mirrors the RandomAccessFile position so readRaw/writeRaw can skip redundant seeks; -1
	 * forces the next access to seek.
	 */
	private long filePointer;
	/**
	 * Logical end of file, which may run ahead of the disk length while appended bytes sit in
	 * unflushed cache blocks.
	 */
	private long length;
	// ref count for shared handles
	private int refCount;

	// dirty block tracking, used when cached
	ObjectArray blocks;
	/**
	 * Sorted block numbers, parallel to blocks, so a block can be found with a binary search.
	 */
	IntArray blockIndex;
	/**
	 * Counts only dirty blocks that the cache has evicted but that have not been written yet, not
	 * every dirty block.
	 */
	int dirtyCount;

	// cache instance
	MapCache blockCache;

    static long reservedLongS;
    static long reservedLongR;

	private String describeState() {
		String rlen = "no raf";
		String rfp = rlen;

		try {
			if (raf != null) rlen = "" + raf.length();
		}
		catch (IOException ioe) {
			rlen = "" + ioe;
		}
		try {
			if (raf != null) rfp = "" + raf.getFilePointer();
		}
		catch (IOException ioe) {
			rfp = "" + ioe;
		}

		return "\nfile    =" + file +
			"\nlockfile=" + lockFile +
			"\nreadonly=" + readOnly +
			"\nfptr    =" + filePointer +
			"\neof     =" + length +
			"\nshared  =" + shared +
			"\nlocked  =" + locked +
			"\ncached  =" + cached +
			"\nraf     =" + (raf != null) +
			"\nraf-len =" + rlen +
			"\nraf-pos =" + rfp +
			"\nfr      =" + (closer != null);
	}

	// handle pool
	static final LruList handlePool = new LruList(101);

	/**
	 * Runs in every operation's finally block. With refCount 1, `refCount-- <= 1` is true, so the
	 * handle goes into handlePool, where eviction may close it later.
	 */
	private void release() throws IOException {
		try {
			if (!readOnly)
				synchronized (file) {
					// flush when many evicted dirty blocks are pending
					if (dirtyCount > 32) flushBlocks();
				}
		}
		finally {
			if (shared) {
				boolean close;

				synchronized (file) {
					close = refCount-- <= 1;
				}
				if (close)
					handlePool.add(closer);
			}
		}
	}

	/**
	 * Invoked on pool eviction. It closes the handle only if no operation holds it and the file is
	 * still open, so a later acquire() reopens it on demand.
	 */
	private void closeIfUnused() {
		synchronized (file) {
			if ((refCount == 0) && open)
				try {
					raf.close();
					raf = null;
				}
				catch (IOException ioe) {
				}
		}
	}

	/**
	 * A failed open discards any partial handle and rethrows the error with the file name
	 * attached.
	 */
	private void openRaf() throws IOException {
		try {
			raf = new RandomAccessFile(file,
				readOnly ? "r" : "rw");
			filePointer = 0;
			// cursor at start until read/write
			raf.seek(filePointer);
		}
		catch (IOException ioe) {
			closeQuietly();
			throw new IOException("File: "+file+" open failed (" + ioe + ")");
		}
	}

	private void checkWritable() throws IOException {
		if (readOnly) throw new IOException("Writing to readonly file '" + file + "' not allowed");
	}

	/**
	 * Non-shared instances keep their handle open from open() to close(), so only the open check
	 * applies. Shared instances count the user and open the handle if the pool has closed it.
	 */
	private void acquire() throws IOException {
		if (!open) throw new IOException("File not open");
		if (shared) synchronized (file) {
			refCount++;
			// openRaf
			if (raf == null) {
				fileOpenCount++;
				openRaf();
			}
			else reuseCount++;
		}
	}

	private void closeQuietly() {
		if (raf != null) {
			try {
				raf.close();
			}
			catch (Exception e) {}
			raf = null;
		}
	}

	private void failIo(String msg, IOException ioe) throws IOException {
		// Appends describeState() so the error carries the flags, the tracked pointer and length,
		// and the live handle's position and length.
		throw new IOException(msg + " failed (" + ioe + ")\n" + describeState() + "\n");
	}

	private void readRaw(long pos, byte[] data, int offset, int len) throws IOException {
		try {
			synchronized (raf) {
				// For example, a read at pos 4096 right after one that ended at 4096 needs no
				// seek.
				if (filePointer != pos) {
					// seek only when the position differs
					filePointer = pos;
					raf.seek(pos);
				}
				raf.readFully(data, offset, len);
				bytesRead += len;
				filePointer += len;
			}
		}
		catch (IOException ioe) {
			failIo("Read", ioe);
		}
	}

	private void writeRaw(long pos, byte[] data, int offset, int len) throws IOException {
		try {
			synchronized (raf) {
				if (filePointer != pos) {
					// seek only when the position differs
					filePointer = pos;
					raf.seek(pos);
				}
				raf.write(data, offset, len);
				bytesWritten += len;
				filePointer += len;
				// Extends the logical length when a write reaches past it.
				if (filePointer > length) length = filePointer;
			}
		}
		catch (IOException ioe) {
			failIo("Write", ioe);
		}
	}

	//@@constructors
	CachedFile(File file,
				  boolean readOnly,
				  boolean locked,
				  boolean cached,
				  boolean shared) throws IOException
	{
		this.file = file;
		this.readOnly = readOnly;
		this.cached = cached;
		this.shared = shared;
		this.locked = locked;
		// Without caching, blockCache stays null. setCached later assigns the shared cache if
		// needed.
		blockCache = cached ? sharedBlockCache : null;

		try {
			open();
		}
		catch (IOException ioe) {
			closeQuietly();
			throw ioe;
		}
	}

	CachedFile(File file,
				  boolean readOnly,
				  boolean locked,
				  MapCache cache,
				  boolean shared)  throws IOException
	{
		this.file = file;
		this.readOnly = readOnly;
		this.cached = true;
		this.shared = shared;
		this.locked = locked;
		blockCache = cache;

		try {
			open();
		}
		catch (IOException ioe) {
			closeQuietly();
			throw ioe;
		}
	}

	/**
	 * The sibling copies this instance's lock, cache and share flags. openCachedSibling forces
	 * caching on.
	 */
	final CachedFile openSibling(File file, boolean readOnly) throws IOException {
		return new CachedFile(file, readOnly, this.locked, this.cached, this.shared);
	}

	final CachedFile openCachedSibling(File file, boolean readOnly) throws IOException {
		return new CachedFile(file, readOnly, this.locked, true, this.shared);
	}

	/**
	 * The steps run in a fixed order. The lock file is created first, then the tracking lists,
	 * then the handle or the pool entry, and finally the length is checked through
	 * acquire/release, which for shared files also opens the handle once.
	 */
	final synchronized void open() throws IOException {
		if (open) throw new IOException("File Already Open");

		// open lock file as early as possible
		if (locked) {
			try {
				lockFile = IoUtils.createFileOnExit(file.getAbsolutePath() + ".lock");
				// A null result means the lock file already exists.
				if (lockFile == null) throw new IOException("locked by another user");
			}
			catch (IOException ioe) {
				failIo("Lockfile Creation '" + file+".lock'", ioe);
			}
		}

		// initialize block-tracking structures
		if (cached) {
			blocks = new ObjectArray();
			blockIndex = new IntArray();
			dirtyCount = 0;
		}

		// shared instances open the handle on demand, others open it now
		if (shared) closer = new CloseHandler(this);
		else openRaf();

		open = true;

		// compare java.io.File length to RandomAccessFile length
		acquire();
		try {
			long stat = (new File(file.getAbsolutePath())).length();

			length = raf.length();

			// Opening fails when the filesystem length and the handle's length disagree, because
			// all later EOF checks rely on `length`.
			if (stat != length)
				throw new IOException("Cannot stat correct EOF - java.io.File.length() != java.ioRandomAccessFile.length(): " + stat + "!=" + length);
		}
		finally {
			release();
		}
	}

	/**
	 * acquire() guarantees a live handle, reopening it for a shared file if needed. Dirty blocks
	 * are flushed before the sync and close, and the finally block still removes the lock file and
	 * marks the instance closed if anything throws.
	 */
	final synchronized void close() throws IOException {
		acquire();
		try {
			if (shared) {
				handlePool.remove(closer);
				closer = null;
			}

			if (cached) {
				flushBlocks();
				blockCache.removeFor(this);
				blocks = null;
				blockIndex = null;
			}

			try {
				if (!readOnly) raf.getFD().sync();
				raf.close();
				raf = null;
			}
			catch (IOException ioe) {
				closeQuietly();
				throw ioe;
			}
		}
		finally {
			// close endpoints
			if (locked) lockFile.delete();

			refCount = 0;
			open = false;
		}
	}

	/**
	 * Like close(), but dirty blocks are discarded unwritten and the file is removed. The return
	 * value is the result of File.delete().
	 */
	final synchronized boolean closeAndDelete() throws IOException {
		acquire();
		try {
			if (shared) {
				handlePool.remove(closer);
				closer = null;
			}

			// discard dirty blocks, release memory of evicted ones
			if (cached) {
				synchronized (file) {
					int lim = blocks.size();
					CacheBlock block;

					for(int i = 0; i < lim; i++) {
						block = (CacheBlock) blocks.get(i);
						block.dirty = false;
						if (block.evicted) block.releaseData();
					}
					dirtyCount = 0;
				}

				blockCache.removeFor(this);

				blocks = null;
				blockIndex = null;
			}

			try {
				raf.close();
				raf = null;
				return file.delete();
			}
			catch (IOException ioe) {
				closeQuietly();
				throw ioe;
			}
		}
		finally {
			// close endpoints
			if (locked) lockFile.delete();

			refCount = 0;
			open = false;
		}
	}

	protected void finalize() {
		closeQuietly();
	}

	final synchronized boolean isLocked() {return locked;}
	final synchronized boolean isShared() {return shared;}
	final synchronized boolean isCached() {return cached;}
	final synchronized boolean isReadOnly() {return readOnly;}

	/**
	 * Changing a mode means a full close and reopen, so dirty blocks are flushed and the lock file
	 * is recreated.
	 */
	final synchronized void setReadOnly(boolean readOnly) throws IOException {
		if (this.readOnly != readOnly) {
			close();
			this.readOnly = readOnly;
			open();
		}
	}

	final synchronized void setCached(boolean cached) throws IOException {
		if (this.cached != cached) {
			close();
			this.cached = cached;
			if (blockCache == null) blockCache = sharedBlockCache;
			open();
		}
	}

	final synchronized void setShared(boolean shared) throws IOException {
		if (this.shared != shared) {
			close();
			this.shared = shared;
			open();
		}
	}

	final synchronized void setLocked(boolean locked) throws IOException {
		if (this.locked != locked) {
			close();
			this.locked = locked;
			open();
		}
	}

	final synchronized void readFully(long pos, byte[] data, int offset, int len) throws IOException {
		acquire();

		try {
			// The whole range must lie within the logical length. For example, length 100, pos 90
			// and len 20 throws EOFException.
			if (pos + len > length) throw
				new EOFException(
					"Read beyond EOF: eof=" + length +
					", readpos=" + pos + ", len=" + len
				);

			if (cached) accessBlocks(pos, data, offset, len, true);
			else readRaw(pos, data, offset, len);
		}
		finally {
			release();
		}
	}

	/**
	 * Unlike readFully, missing blocks are not loaded into the cache. Bytes come from a cached
	 * block, then from an evicted dirty block, and otherwise straight from disk, so large copies
	 * do not flush the cache.
	 */
	final synchronized void readBlocks(long pos, byte[] data, int offset, int len) throws IOException {
		acquire();

		try {
			if (pos + len > length) throw
				new EOFException(
					"Read beyond EOF: eof=" + length +
					", readpos=" + pos + ", len=" + len
				);

			if (cached) {
				long block = blockStart(pos);
				int o = (int) (pos - block);
				int w;

				for(int p = 0; p < len; pos += w, p += w, block += blockSize, o = 0) {
					w = Math.min(blockSize - o, len - p);

					// find() only looks up a block and never loads it. When it returns a block,
					// that block is locked until unlock() in the finally below.
					CacheBlock cb = (CacheBlock) blockCache.find(this, blockNumber(block));

					if (cb == null) {
						// look in unflushed evicted blocks first
						synchronized (file) {
							if (dirtyCount > 0) {
								int bi = blockIndex.bsearch(blockNumber(block));

								if (bi >= 0) {
									cb = (CacheBlock) blocks.get(bi);
									System.arraycopy(
											cb.data, o,
											data, offset + p, w
										);
								}
							}
						}

						if (cb == null) readRaw(pos, data, offset + p, w);
					}
					else {
						// A block whose load failed is removed so the next access retries the disk
						// read.
						if (cb.error != null) {
							blockCache.remove(cb);
							failIo("cache read", cb.error);
						}

						try {
							System.arraycopy(
									cb.data, o,
									data, offset + p, w
								);
						}
						finally {
							blockCache.unlock(cb);
						}
					}
				}
			}
			else readRaw(pos, data, offset, len);
		}
		finally {
			release();
		}
	}

	/**
	 * Loads every block overlapping the range into the cache through get(), copies nothing and
	 * unlocks each block at once.
	 */
	final synchronized void prefetch(long pos, int len) throws IOException {
		acquire();

		try {
			if (pos + len > length) throw
				new EOFException(
					"Read beyond EOF: eof=" + length +
					", readpos=" + pos + ", len=" + len
				);

			if (cached) {
				long block = blockStart(pos);
				int o = (int) (pos - block);
				int w;

				for(int p = 0; p < len; pos += w, p += w, block += blockSize, o = 0) {
					w = Math.min(blockSize - o, len - p);
					CacheBlock cb = (CacheBlock) blockCache.get(this, blockNumber(block));

					if (cb.error != null) {
						blockCache.remove(cb);
						failIo("cache read", cb.error);
					}

					blockCache.unlock(cb);
				}
			}
		}
		finally {
			release();
		}
	}

	final synchronized void write(long pos, byte[] data, int offset, int len) throws IOException {
		acquire();

		try {
			checkWritable();
			// Writes may start at the current end but not past it. With length 100, pos 100 is
			// accepted and pos 101 throws.
			if (pos > length) throw
				new EOFException(
					"Write beyond EOF: eof=" + length +
					", writepos=" + pos
				);
			if (cached) accessBlocks(pos, data, offset, len, false);
			else writeRaw(pos, data, offset, len);
		}
		finally {
			release();
		}
	}

	final synchronized void setLength(long len) throws IOException {
		acquire();

		try {
			checkWritable();

			// clear buffers
			if (cached) {
				// Dirty blocks are written before truncating, and cached blocks are dropped so
				// none can hold bytes beyond the new length.
				flushBlocks();
				blockCache.removeFor(this);
				blocks = new ObjectArray();
				blockIndex = new IntArray();
			}

			raf.setLength(length = len);
			filePointer = -1;
		}
		finally {
			release();
		}
	}

	/**
	 * Returns the offset where the data starts, which is the old length.
	 */
	final synchronized long append(byte[] data, int offset, int len) throws IOException {
		acquire();
		try {
			checkWritable();
			long start = length;

			if (cached) accessBlocks(start, data, offset, len, false);
			else writeRaw(start, data, offset, len);

			return start;
		}
		finally {
			release();
		}
	}

	final synchronized long length() throws IOException {
		acquire();
		try {
			return length;
		}
		finally {
			release();
		}
	}

	/**
	 * Read-only files have nothing to write, so this returns before acquiring.
	 */
	final synchronized void sync() throws IOException {
		if (readOnly) return;
		acquire();
		try {
			if (cached) flushBlocks();
			raf.getFD().sync();
		}
		finally {
			release();
		}
	}

	//@@other methods
	final File getFile() {return file;}

	// reads or writes bytes from section specified
	final Input readBytes(long pos, int len) throws IOException {
		byte[] bytes = new byte[len];
		readFully(pos, bytes, 0, len);
		return new Input(bytes, len);
	}

	final void writeOutput(long pos, Output out) throws IOException {
		write(pos, out.getData(), 0, out.getLength());
	}

	// copies a section of this file into another file
	final long copyTo(
						long thisPos,
						int len,
						CachedFile out,
						long pos,
						byte[] io
					) throws IOException {
		// Without a caller buffer, one of at least 64 KiB is allocated. For example, len 1000
		// gives a 65536-byte buffer and a single pass.
		int bufsiz = io == null ? Math.max(len, 65536) : io.length;

		if (io == null) io = new byte[bufsiz];

		// Locks are taken in the order buffer, source, target, so concurrent copies that share a
		// buffer run one at a time.
		synchronized (io) {
			synchronized (this) {
				synchronized (out) {
					int p = 0;
					int w;

					// A negative target position appends at the target's end. The return value is
					// the start of the written range.
					if (pos < 0) pos = out.length();
					long writePos = pos;

					while( p != len ) {
						w = Math.min(bufsiz, len - p);
						readBlocks(thisPos, io, 0, w);
						out.write(pos, io, 0, w);

						thisPos += w;
						pos += w;
						p += w;
					}

					return writePos;
				}
			}
		}
	}

	final long copyTo(
						long thisPos,
						int len,
						CachedFile out,
						byte[] data
					) throws IOException {
		return copyTo(thisPos, len, out, -1, data);
	}

	// block size must be a power of 2
	static final int blockShift = 12;
	static final int blockSize = 1 << blockShift;
	private static final long blockStart(long pos) {
		// ~blockSize + 1 equals -4096, which clears the low 12 bits. For example, pos 5000 gives
		// 4096.
		return pos & (~(long) blockSize + 1);
	}

	private static final int blockNumber(long pos) {
		return (int) (pos >>> blockShift);
	}

	private static final long blockOffset(int blockNumber) {
		return (long) blockNumber << blockShift;
	}

	/**
	 * Splits the range at block boundaries. For example, pos 5000 and len 5000 first touch block
	 * 4096 at offset 904 for 3192 bytes, then block 8192 at offset 0 for 1808 bytes.
	 */
	private final void accessBlocks(long pos, byte[] data, int offset, int len, boolean read) throws IOException {
		long block = blockStart(pos);
		int o = (int) (pos - block);
		int w;

		for(int p = 0; p < len; pos += w, p += w, block += blockSize, o = 0) {
			w = Math.min(blockSize - o, len - p);

			if (read) {
				CacheBlock cb = (CacheBlock) blockCache.get(this, blockNumber(block));
				if (cb.error != null) {
					blockCache.remove(cb);
					failIo("cache read", cb.error);
				}

				try {
					System.arraycopy(
							cb.data, o,
							data, offset + p, w
						);
				}
				finally {
					blockCache.unlock(cb);
				}
			}
			else writeBlock(block, o, data, offset + p, w);
		}
	}

	private final void writeBlock(long pos, int o, byte[] data, int offset, int len) throws IOException {
		CacheBlock cb = null;

		try {
			int blockNumber = blockNumber(pos);

			// A block past the one holding the current end has nothing on disk, so a new buffer is
			// added without a read. For example, at length 10000 the last block is 2, so block 3
			// is created fresh.
			if (blockNumber > blockNumber(length)) {
				cb = new CacheBlock(this, blockNumber);
				blockCache.add(cb);
			}
			else {
				cb = (CacheBlock) blockCache.get(this, blockNumber);

				if (cb.error != null) {
					blockCache.remove(cb);
					failIo("cache write", cb.error);
					cb = null;
				}
			}

			System.arraycopy(data, offset,
					cb.data, o, len);
			cb.dirty = true;

			// A negative result means the block number was newly inserted at -result-1, so the
			// block is inserted into blocks at the same index to keep both lists aligned.
			int binsert = blockIndex.binsert(blockNumber);

			if (binsert < 0) {
				blocks.insertAt(-binsert - 1, cb);
			}

			// The new end is the block start plus the in-block offset plus the bytes written.
			if (pos + o + len > length) length = Math.max(length, pos + o + len);
		}
		finally {
			if (cb != null) blockCache.unlock(cb);
		}
	}

	// manage cache of blocks
	public final CacheItem notifyCreate(MapCache cache, int blockNumber) {
		if (!readOnly) {
			synchronized (file) {
				if (dirtyCount > 0) {
					int bi = blockIndex.bsearch(blockNumber);

					if (bi >= 0) {
						// map to existing dirty (non-flushed) blocks
						CacheBlock cb = (CacheBlock) blocks.get(bi);

						cb.evicted = false;
						dirtyCount--;

						return cb;
					}
				}
			}
		}

		CacheBlock cb = new CacheBlock(this, blockNumber);

		long blockOffset = blockOffset(blockNumber);

		try {
			readRaw(blockOffset, cb.data, 0,
				length - blockOffset < blockSize ?
				(int) (length - blockOffset) :
				blockSize
			);
		}
		catch(IOException ioe) {
			// The error is stored on the block rather than thrown, and callers check cb.error
			// after get().
			cb.error = ioe;
		}

		loadCount++;

		return cb;
	}

	/**
	 * Cache eviction callback. A dirty block keeps its data and its place in blocks for a later
	 * flush or revival, while a clean block returns its buffer to the pool.
	 */
	public void notifyRemove(MapCache cache,
							 MapCache.CacheItem item) {
		CacheBlock cb = (CacheBlock) item;

		// dirty blocks are kept until flushed, clean ones recycled
		synchronized (file) {
			if (cb.dirty) {
				cb.evicted = true;
				dirtyCount++;
			}
			else cb.releaseData();
		}
	}

	/**
	 * Writes every tracked dirty block, trimmed to the logical end. For example, at length 10000
	 * block 2 at offset 8192 writes 1808 bytes. The tracking lists and dirtyCount are then reset.
	 */
	private final void flushBlocks() throws IOException {
		synchronized (file) {
			int lim = blocks.size();
			CacheBlock cb;

			for(int i = 0; i < lim; i++) {
				cb = (CacheBlock) blocks.get(i);
				cb.dirty = false;

				long blockOffset = blockOffset(cb.blockNumber);

				writeRaw(blockOffset, cb.data, 0,
					length - blockOffset < blockSize ?
					(int) (length - blockOffset) :
					blockSize
				);
				flushCount++;

				// Evicted blocks are out of the cache, so once written their buffers can be
				// recycled.
				if (cb.evicted) cb.releaseData();
			}

			blocks = new ObjectArray();
			blockIndex = new IntArray();
			dirtyCount = 0;
		}
	}

	private final void noop() throws IOException {}

	static final MapCache sharedBlockCache = new MapCache(257);

	static {
		// Sets the sizes of the shared data and handle caches from configuration, defaulting to
		// 257 and 101.
		SharedFileDataCache.setSize(Config.getInt("com.britelin.ds.fds.SharedFileDataCache.Size", 257));
		SharedFileHandleCache.setSize(Config.getInt("com.britelin.ds.fds.SharedFileHandleCache.Size", 101));
	}

	/**
	 * A cached block. It holds one block's buffer, any load error, and the dirty and evicted flags
	 * that drive flushing and revival.
	 */
	static class CacheBlock extends CacheItem {
		static final int poolMax = 5;
		/**
		 * Up to five spare 4096-byte buffers recycled across all files, guarded by their own
		 * monitor.
		 */
		static final byte[][] pool = new byte[poolMax][];
		static int poolSize = 0;

		byte[] data;
		IOException error;
		int blockNumber;
		boolean dirty;
		boolean evicted;

		CacheBlock(CachedFile file, int blockNumber) {
			super(file, blockNumber);
			this.blockNumber = blockNumber;

			synchronized (pool) {
				if (poolSize > 0) data = pool[--poolSize];
				else data = new byte[blockSize];
			}
		}

		/**
		 * When the pool is full, the buffer stays attached to the block.
		 */
		final void releaseData() {
			synchronized (pool) {
				if (poolSize < poolMax) {
					pool[poolSize++] = data;
					data = null;
				}
			}
		}
	}

	/**
	 * The pool entry for a shared handle. The LRU list calls onRemoved when it drops the entry.
	 */
	private static class CloseHandler extends LruList.LruEntry {
		CachedFile owner;

		CloseHandler(CachedFile owner) {this.owner = owner;}
		
		// closes the handle when evicted from the pool, unless in use
		protected void onRemoved(LruList pool) {
			owner.closeIfUnused();
		}
	}
}
