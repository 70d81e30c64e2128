package com.britelin.util.adt;

/**
   A VArray implementation for holding strings using case-insensitive comparisons.
*/

public class CIStringArray extends StringArray
{   
    /**
       Create an empty string array.
    */
    public CIStringArray()
    {
	super();
    }
    /**   
	  Create an empty string array with an initial capacity.
    */
    public CIStringArray(int n)
    {
	super(n);
    }
    /**
       Convert a string by converting to lower-case.
    */
    protected String transform(String s)
    {
	// Lower-casing uses the JVM default locale, so which strings compare equal can depend on that
	// locale.
	return s.toLowerCase();
    }
    public VArray splitAt(int i)
    {
	int n = count - i;
	int startc = startOf(i);
	int tcount = ends[count - 1] - startc;
	// This array keeps strings 0..i-1; its chars from startc on stay allocated but fall outside
	// charCount.
	charCount = startc;
	count = i;
	CIStringArray right = new CIStringArray(2 + n);
	right.count = n;
	// leave extra room of 16 chars for later inserts
	right.chars = new char[16 + tcount];
	right.charCount = tcount;
	System.arraycopy(this.chars, startc, right.chars, 0, tcount);
	System.arraycopy(this.ends, i, right.ends, 0, n);
	// The copied end offsets still count from startc in this array; subtracting startc makes them
	// index right's chars from 0.
	right.addToEnds(0, -startc);
	return right;
    }

}
