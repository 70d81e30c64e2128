package com.britelin.ds.cachedfile;

/**
 * An extent is a base position together with a length.
 * 
 */
final class Extent
{
	final long base;
	final int extra;
	
	Extent()
	{
		base = 0;
		extra = 0;
	}

	/**
	 * Create a new extent.
	 */
	Extent(final long base, final int extra)
	{
		this.base = base;
		this.extra = extra;
	}

	final boolean isLinked()
	{
		// A zero length extent is never linked; a length of 1 counts only with a non-zero base.
		return extra > 1 || (extra == 1 && base != 0);
	}

	/** Get the end position of this extent which is the base position plus the length. */
	final long end()
	{
		return base + extra;
	}

	/** Returns a hash code based on the base and extra values. */
	public final int hashCode()
	{
		// The high and low halves of base are folded together so positions above 32 bits still
		// affect the hash.
		return 29 * ((int) (base ^ (base >>> 32))) + extra;
	}

	public final boolean equals(Object obj)
	{
		if (obj instanceof Extent)
		{
			Extent dest = (Extent) obj;
			return dest.extra == extra && dest.base == base;
		}
		return false;
	}

	// A zero length extent that can be used.
	static final Extent EMPTY = new Extent();
}
