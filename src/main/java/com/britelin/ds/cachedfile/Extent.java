package com.britelin.ds.cachedfile;

/**
 * An extent is a base position together with a length.
 * 
 */
final class Extent
{
	final long base;
	final int length;
	
	Extent()
	{
		base = 0;
		length = 0;
	}

	/**
	 * Create a new extent.
	 */
	Extent(final long base, final int length)
	{
		this.base = base;
		this.length = length;
	}

	final boolean isLinked()
	{
		// A zero length extent is never linked; a length of 1 counts only with a non-zero base.
		return length > 1 || (length == 1 && base != 0);
	}

	/** Get the end position of this extent which is the base position plus the length. */
	final long end()
	{
		return base + length;
	}

	/** Returns a hash code based on the base and length values. */
	public final int hashCode()
	{
		// The high and low halves of base are folded together so positions above 32 bits still
		// affect the hash.
		return 29 * ((int) (base ^ (base >>> 32))) + length;
	}

	public final boolean equals(Object obj)
	{
		if (obj instanceof Extent)
		{
			Extent dest = (Extent) obj;
			return dest.length == length && dest.base == base;
		}
		return false;
	}

	// A zero length extent that can be used.
	static final Extent EMPTY = new Extent();
}
