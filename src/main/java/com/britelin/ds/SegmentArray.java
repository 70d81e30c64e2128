package com.britelin.ds;

import com.britelin.util.io.Input;
import com.britelin.util.io.Output;

/**
 * A SegmentArray is a collection of similar sized segments. 
 */
public abstract class SegmentArray 
{
    /**
     * Set at construction. Used in IllegalSegmentIndexException messages and toString.
     */
    protected String segment_array_id;
    
    protected SegmentArray(String segment_array_id) {
        super();
        this.segment_array_id = segment_array_id;
    }
    
    public final String getId() { return this.segment_array_id; }
    
    /** Returns the DataServers containing this segment array */
    abstract public DataServer getDataServer();
    
    /**
     * Provides the total amount of segments.
     * @return total number of segments inside its segment array.
     */
    public abstract int getSegmentCount() throws DataServerException, IllegalDataServerAccessException;

    /** 
     * Provides the segment size identified by the given segment index, 
     * in other words, the maximum number of bytes it can handle.
     */
    abstract public int getSegmentSize(int segment_index) throws DataServerException, IllegalDataServerAccessException;
    
    abstract public int getMaxSegmentIdUsed() throws DataServerException, IllegalDataServerAccessException;
            
    /**
     * Creates a new segment.
     * @return segment_index of the allocated segment
     */
    public abstract int allocate() throws DataServerException, IllegalDataServerAccessException;

    /** Deletes the segment. */
    abstract public void free(int segment_index) throws DataServerException, IllegalDataServerAccessException;
    
    /** 
     * Checks if the segment is used. 
     */
    abstract public boolean isSegmentAllocated(int segment_index) throws DataServerException, IllegalDataServerAccessException;

    /** 
     * Opens the segment for read operations.
     */
    abstract public Input read(int segment_index) throws DataServerException, IllegalDataServerAccessException;
    
    /**
     * Writes the data of the given output in a segment.
     * @param segment_index is the segment index where the data will be written.
     * @param out holds the data to be written.
     */
    public final void write(int segment_index, Output out)  throws DataServerException, IllegalDataServerAccessException {
        // Only the first getLength() bytes of the Output's buffer are written; the buffer may be
        // longer.
        write(segment_index,out.getData(),0,out.getLength());
    }
    
    /**
     * Writes data in a segment.
     * @param segment_index is the segment index where the data will be written.
     * @param b array of data to be written.
     */
    public final void write(int segment_index, byte []b)  throws DataServerException, IllegalDataServerAccessException {
        // Writes the whole array. A null array throws NullPointerException.
        write(segment_index,b,0,b.length);
    }
    
    /**
     * Writes data in a segment.
     * @param segment_index is the segment index where the data will be written.
     * @param data contains the data to be written.
     * @param offset is the offset to take data from the array.
     * @param length is the number of bytes from offset to be written.
     */
    abstract public void write(int segment_index, byte []data, int offset, int length) throws DataServerException, IllegalDataServerAccessException;

    /**
     * Deletes this SegmentArray and all its segments.
     */
    abstract public void delete() throws DataServerException, IllegalDataServerAccessException;
    
    /** 
     * Prefetches indexes in the given array. Does nothing by default.
     * @param ixs are the index to be prefetched
     */
    public void prefetch(final int []ixs) { }
    
    /**
     * Example: array "a" on server "u" appends "[u@a]" to Object.toString. getDataServer() must
     * not return null here.
     */
    public String toString() { 
	return super.toString()+'['+getDataServer().getURI()+'@'+segment_array_id+']';
    }
}
