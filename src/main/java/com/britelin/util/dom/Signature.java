package com.britelin.util.dom;

/**
 * Node-Signature Hashing.
 */
public final class Signature {
    static final int elementBuckets = 47;
    static final int attributeBuckets = 17;
    static final long ATTRIBUTE_BASE = 1L << elementBuckets;
    /**
     * Mask of the low 47 bits, those of element names.
     */
    public static final long EMASK = ATTRIBUTE_BASE - 1,
	/**
	 * Mask of the high 17 bits, those of attribute names.
	 */
	AMASK = ~EMASK;

    /**
     * Element names set one of bits 0 to 46. For example, hash "a" = 97 and 97 % 47 = 3, giving 8.
     */
    public static long forElementName(final String name) {
	return 1L << (Math.abs(hash(name)) % elementBuckets);
    }
    public static long forAttributeName(final String name) {
	// Attribute names set one of bits 47 to 63.
	return ATTRIBUTE_BASE << (Math.abs(hash(name)) % attributeBuckets);
    }
    /* Computes the same value as String.hashCode(). */
    static final int hash(final String x) {
	int h = 0, i = 0;
	for(final int z = x.length(); i < z; ++i)
	    h = h*31 + x.charAt(i);
	return h;
    }

    private Signature() {}
}
