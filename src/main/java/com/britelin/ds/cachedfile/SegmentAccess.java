package com.britelin.ds.cachedfile;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

import java.io.IOException;

/**
 * Writes and reads stored segments as raw byte ranges in a CachedFile.
 */
class
SegmentAccess {
    
    int getZero() {return 0;}
    
    public SegmentAccess(){}
    
    // reads a stored segment; an empty range gives an empty input
    public
    Input readRange (
        CachedFile cf,
        long offset,
        int length)
        throws IOException
    {
        if(length == 0)
            return new Input();
        return cf.readBytes (offset, length);
    }
    
    // the length of a stored segment as it was written
    int getSize (
        CachedFile cf,
        long offset,
        int length)
        throws IOException
    {
        return length;
    }
    
    public final
    Extent encodeOutput (
        CachedFile cf,
        Output out)
        throws IOException
    {
        return encodeBytes(cf, out.getData(), 0, out.getLength());
    }
    
    // appends the bytes to the file and returns the extent they occupy
    public
    Extent encodeBytes (
        CachedFile cf,
        byte[] data,
        int offset,
        int length)
        throws IOException
    {
        if(length == 0)
            return Extent.EMPTY;
        return new Extent (cf.append(data, offset, length), length);
    }

}    // end SegmentAccess
