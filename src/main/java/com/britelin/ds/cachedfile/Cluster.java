package com.britelin.ds.cachedfile;

import com.britelin.util.MapCache.CacheItem;
import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

/**
 * The <code>Cluster</code> class is a Cache item that holds a batch of fixed
 * size records, each made of a 5 byte position and a 4 byte length. The
 * clusters grow dynamically to their capacity, but they never shrink. The
 * <i>dirty</i> flag tells if a cluster needs to be saved and it is set on all
 * modifications.
 * 
 * @see com.britelin.ds.cachedfile.SharedSegmentArray
 * 
 */
class Cluster extends CacheItem
{
	/**
	 * Each record is a 5 byte big-endian position followed by a 4 byte big-endian length.
	 */
	static final int RECORD_SIZE = 9; // 5 for the reference and 4 for length.
	
	/** The number of clusters flushed so far **/
	static long writeCount;

	static long tick;

	/** The records of this cluster, RECORD_SIZE bytes each. **/
	byte data[];

	int capacity; // in elements
	int size; // in elements
	int growthMode; // 1 referenced from the root cluster, otherwise from a first level cluster

	/** Set when modified; flush only writes a dirty cluster. **/
	boolean dirty;

	static final byte FREE_MARK = -1;

	/** Marks this cluster as one that needs to flushed to the disk **/
	final void markDirty()
	{
		// The owning array is told only on the clean-to-dirty change, so once per round of
		// changes.
		if (!dirty)
		{
			dirty = true;
			((SharedSegmentArray) factory).markModified();
		}
	}

	Cluster(SharedSegmentArray factory)
	{
		super(factory, 0);
		// A new cluster starts dirty so it is written out even while it holds no records.
		markDirty();
		data = new byte[0];
	}

	Cluster(SharedSegmentArray factory, Input dstream) throws IOException
	{
		this(factory, 0, 0, dstream);
	}

	Cluster(SharedSegmentArray factory, int id, int growmode)
	{
		super(factory, id);
		growthMode = growmode;
		data = new byte[0];
		markDirty();
	}

	Cluster(SharedSegmentArray factory, int id, int growmode, Input dstream) throws IOException
	{
		super(factory, id);
		this.growthMode = growmode;
		// The stored form is a record count followed by that many records.
		int csize = dstream.readInt();

		this.size = csize;
		this.capacity = csize;

		// read in all the data's at once rather than in pieces.
		data = new byte[csize * RECORD_SIZE];

		// read data in
		dstream.read(data);
	}

	private final void handleException(String message, Exception exp)
	{
		if (FileDataServer.logger.logError())
		{
			FileDataServer.logger.logError(this, message + " failed", exp);
		}
		((SharedSegmentArray) factory).fail(this + "." + message + " failed", exp);
	}

	/**
	 * Returns the 5 byte position (bytes 00-04) of the record at idx.
	 */
	final long getKey(int idx)
	{
		byte[] ld = data;
		int off = idx * RECORD_SIZE;
		// The low four bytes are masked as unsigned so a high bit does not sign-extend; bytes 01
		// 80 00 00 00 give 0x180000000.
		return ((long) (ld[off++] & 0xFF) << 32) + (((ld[off] & 0xFF) << 24) + ((ld[off + 1] & 0xFF) << 16) + ((ld[off + 2] & 0xFF) << 8) + (ld[off + 3] & 0xFF) & 0xFFFFFFFFL);
	}

	/**
	 * Returns the 4 byte length (bytes 05-08) of the record at idx.
	 */
	final int getValue(int idx)
	{
		byte[] ld = data;
		int off = idx * RECORD_SIZE;
		off += 5;
		// The length is read as a signed int, so all four bytes 0xFF give -1.
		return ((ld[off++] & 0xFF) << 24) + ((ld[off++] & 0xFF) << 16) + ((ld[off++] & 0xFF) << 8) + (ld[off++] & 0xFF);
	}

	final void copyFrom(Cluster old)
	{
		// The record array is shared with the other cluster, not copied.
		this.data = old.data;
		this.capacity = old.capacity;
		this.size = old.size;
		this.dirty = old.dirty;
	}
	
	final void setRef(int idx, Extent ref)
	{
		set(idx, ref.base, ref.length);
	}

	static void writeRecord(byte[] data, int idx, long key, int length)
	{
		int off = idx * RECORD_SIZE;
		// Only the low 40 bits of the key are kept; higher bits are dropped.
		data[off++] = (byte) (((key >>> 32) & 0xFF));
		data[off++] = (byte) ((key >>> 24) & 0xFF);
		data[off++] = (byte) ((key >>> 16) & 0xFF);
		data[off++] = (byte) ((key >>> 8) & 0xFF);
		data[off++] = (byte) ((key) & 0xFF);

		data[off++] = (byte) ((length >>> 24) & 0xFF);
		data[off++] = (byte) ((length >>> 16) & 0xFF);
		data[off++] = (byte) ((length >>> 8) & 0xFF);
		data[off] = (byte) ((length) & 0xFF);
	}

	final void set(int idx, long key, int length)
	{
		try
		{
			if (idx >= size)
			{
				if (idx >= capacity)
				{
					// Mode 0 grows by about a quarter (idx 10 gives 13); other modes grow by half
					// plus 4, capped at 256 (idx 10 gives 19).
					if (growthMode != 0)
						resize(Math.min(256, 4 + idx + (idx / 2)));
					else
						resize(1 + idx + (idx / 4));
				}
				// Size grows by one only, so a record beyond the end should be added at idx equal
				// to size.
				size++;
			}

			writeRecord(data, idx, key, length);

			markDirty();
		}
		catch (RuntimeException re)
		{
			handleException("set", re);
		}
	}

	final void allocate(int idx)
	{
		try
		{
			int off = idx * RECORD_SIZE;
			if (idx >= size)
			{
				if (idx >= capacity)
				{
					if (growthMode != 0)
						resize(Math.min(256, 4 + idx + (idx / 2)));
					else
						resize(1 + idx + (idx / 4));
				}
				size++;
			}

			byte[] fdata = data;
			int max = off + RECORD_SIZE;
			while (off < max)
			{
				// The slot may still hold bytes from an earlier record, so it is cleared
				// explicitly.
				fdata[off++] = 0;
			}

			markDirty();
		}
		catch (RuntimeException re)
		{
			handleException("allocate", re);
		}
	}

	final void copyRecordFrom(int idx, Cluster from)
	{
		if (idx >= size)
		{
			if (idx >= capacity)
			{
				if (growthMode != 0)
					resize(Math.min(256, 4 + idx + (idx / 2)));
				else
					resize(1 + idx + (idx / 4));
			}
			size++;
		}

		int off = idx * RECORD_SIZE;
		// The record is copied at the same index, so the source must already hold a record there.
		System.arraycopy(from.data, off, data, off, RECORD_SIZE);

		markDirty();
	}

	final boolean isFree(int idx)
	{
		int off = (idx * RECORD_SIZE) + 5;
		try
		{
			// A free record has all four length bytes set to FREE_MARK.
			return data[off + 3] == FREE_MARK && data[off + 2] == FREE_MARK && data[off + 1] == FREE_MARK && data[off] == FREE_MARK;
		}
		catch (RuntimeException re)
		{
			handleException("isFree", re);
			return false;
		}
	}

	final void resize(int newcapacity)
	{
		this.capacity = newcapacity;
		byte[] ndata = new byte[(capacity * RECORD_SIZE)];
		// Only the first size records are copied; the slots after them stay zero.
		if (size > 0)
			System.arraycopy(data, 0, ndata, 0, size * RECORD_SIZE);
		data = ndata;
	}

	final boolean recordEquals(int idx, Cluster source)
	{
		byte[] sdata = source.data;
		byte[] fdata = data;
		int off = idx * RECORD_SIZE;
		int max = off + RECORD_SIZE;
		while (off < max)
		{
			if (sdata[off] != fdata[off++])
				return false;
		}
		return true;
	}

	/**
	 * Flush this individual cluster to the associated resource.
	 * 
	 * @throws IOException
	 */
	final void flush() throws IOException
	{
		if (dirty)
		{
			Output dstream = new Output(size * RECORD_SIZE + 6);
			dstream.writeInt(size);
			dstream.write(data, 0, size * RECORD_SIZE);

			SharedSegmentArray segary = (SharedSegmentArray) factory;

			Extent newloc = segary.dataServer.segmentAccess.encodeOutput(segary.getPageStorage(), dstream);
			long passedKey;
			int passedValue;

			// Mode 1 clusters are referenced from the root at their own key; others from a first
			// level cluster at the key's low 8 bits.
			if (growthMode == 1)
			{
				// root cluster.
				Cluster root = segary.rootCluster;
				passedKey = root.getKey(key);
				passedValue = root.getValue(key);
				root.setRef(key, newloc);
			}
			else
			{
				int skey = key;
				Cluster subCluster = segary.loadFirstLevelCluster(skey);
				try
				{
					skey = skey & 0xFF;
					passedKey = subCluster.getKey(skey);
					passedValue = subCluster.getValue(skey);
					subCluster.setRef(skey, newloc);
				}
				finally
				{
					// The unlock sits in finally so a failed update does not leave the first level
					// cluster locked.
					SharedSegmentArray.firstLevelCache.unlock(subCluster);
				}
			}

			// account for the replaced extent and the new one.
			segary.getIndexStore().update(passedKey, passedValue, newloc.length);

			writeCount++;
			// If encoding or updating the reference throws, the cluster stays dirty and a later
			// flush writes it again.
			dirty = false;
		}
	}

	final void clearDirty()
	{
		dirty = false;
	}

	public String toString()
	{
		return "Cluster(id=" + getKey() + ")";
	}
}
