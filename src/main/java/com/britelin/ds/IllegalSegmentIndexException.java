/*
 * Rejects a segment index, prefixing the message with the server URI, "@" and the array id.
 */
package com.britelin.ds;

public class IllegalSegmentIndexException extends IllegalArgumentException
{
     public IllegalSegmentIndexException(SegmentArray sa, String descr) {
	super(sa.getDataServer().getURI()+"@"+sa.getId()+": "+descr);
    }
}
