package com.britelin.ds;

import com.britelin.util.logging.Logger;

/**
 * Base of all data servers. Instances come from open or create, which use the first registered
 * factory whose supportsURI accepts the URI. Identity is the instance itself, because hashCode and
 * equals are final and identity-based.
 */
public abstract class DataServer {

    protected final static Logger logger = Logger.getLogger("com.britelin.ds");

    /**
     * Names are indexed by the state constants below, so the order here must match their values 0
     * to 3.
     */
    protected static final String []
        states = {"open-ro","open-rw","prepared-to-commit","closed"};
    /**
     * _canRead relies on this numeric order: only the first two states permit reading.
     */
    public static final short READONLY_ACCESS_STATE=0;
    public static final short READWRITE_ACCESS_STATE=1;
    public static final short PREPARED_TO_COMMIT_STATE=2;
    public static final short CLOSED_STATE=3;
        
    public static final String P_COMMIT_TIME = "http://britelin.com/properties/dataserver/commit_time";
    public static final String F_TEMPORARY = "http://britelin.com/features/dataserver/temporary";
    public static final String F_READONLY = "http://britelin.com/features/dataserver/readonly";

    /** The uri of the server. */
    final String uri;

    /** State of this dataserver */
    protected short state;
        
    protected DataServer(String uri) {
        super();
        // Interning makes equal URIs share one String instance. A null uri throws
        // NullPointerException here.
        this.uri = uri.intern();
    }
        
    /** Returns the uri of the server. */
    public final String getURI() { return uri; }


    // ---------------------------------------------------------------------
    // Features
    // ---------------------------------------------------------------------

    /** Checks if this DataServer is read-only. */
    abstract public boolean isReadonly();
            
    /** Checks if this DataServer is temporary. */
    public abstract boolean isTemporary();
            
    /** 
     *  Gets time in milliseconds of last commit. 
     */
    public abstract long getLastCommitTime() throws DataServerException, IllegalDataServerAccessException;
        
    /**
     * Opens a DataServer using the registered factory supporting the uri.
     * 
     * @return the DataServer instance.
     */
    public final static DataServer open(String uri) 
    throws DataServerException,IllegalURIException {
        
        // A URI that no registered factory accepts fails with IllegalURIException; null is never
        // returned.
        DataServerFactory f = DataServerFactory.getFactoryFromURI(uri);
        if (f==null)
            throw new IllegalURIException("No Registered DataServerFactory supports URI="+uri);
        return f.open(uri);
    }
        
    /**
     * Creates a new DataServer for given uri using the registered factory supporting it.
     * 
     * @return the DataServer instance.
     */
    public final static DataServer create(String uri) 
    throws DataServerException, IllegalURIException {
        DataServerFactory f = DataServerFactory.getFactoryFromURI(uri);
        if (f==null)
            throw new IllegalURIException("No Registered DataServerFactory supports URI="+uri);
        return f.create(uri);
    }
        
    /**
     * Gets feature value for given identifier.
     * @param name is the feature identifier.
     * @exception IllegalFeatureException is thrown if the feature identifier is not supported.
     */
    public  boolean getFeature(String name) 
    throws DataServerException,IllegalDataServerAccessException, IllegalFeatureException {
               
        // Fly Weight
        if (name==F_TEMPORARY)
            return isTemporary();
        if (name==F_READONLY)
            return isReadonly();
                
        // The checks above compare by reference, which matches only literal or interned strings.
        // An equal but distinct string is interned and re-dispatched, possibly to a subclass
        // override. If interning returns the same object, the name was already canonical and
        // matched nothing, so it is rejected. This limits the recursion to one extra call. A null
        // name throws NullPointerException.
        String f = name.intern();            
        if (f==name)
            throw unsupportedFeature(name);
        else            
            return getFeature(f);
    }
    
    public  void setFeature(String name, boolean value) 
    throws DataServerException,IllegalDataServerAccessException, IllegalFeatureException {
        // The base class supports no settable feature, so any name ends in IllegalFeatureException
        // unless an override handles the interned name.
        String f = name.intern();            
        if (f==name)
            throw unsupportedFeature(name);
        else            
            setFeature(f,value);
    }
        
        
    // ---------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------

    /**
     * Gets the value of a property.
     * @param name is the propertyidentifier.
     * @exception IllegalPropertyException is thrown if the property identifier is not supported.
     * @exception IllegalDataServerAccessException is thrown if this DataServer is closed.
     */
    public  Object getProperty(String name) 
    throws DataServerException, IllegalPropertyException, IllegalDataServerAccessException {
                
        // Fly Weight
        if (name==P_COMMIT_TIME)
            return new Long(getLastCommitTime());
                
        // Same interning retry as getFeature. Only P_COMMIT_TIME is known here, and it is returned
        // as a Long of milliseconds.
        String f = name.intern();            
        if (f==name)
            throw unsupportedProperty(name);
        else            
            return getProperty(f);
    }
        
    /**
     * Sets the value of a property.
     * @param name is the property identifier.
     * @param value is the new property value.
     * @exception IllegalPropertyException is thrown if the property identifier is not supported.
     */
    public  void setProperty(String name, Object value) 
    throws DataServerException, IllegalDataServerAccessException, IllegalPropertyException, IllegalArgumentException {
        
        // No property is settable in the base class. The interned retry lets overrides match by
        // reference.
        String f = name.intern();            
        if (f==name)
            throw unsupportedProperty(name);
        else            
            setProperty(f,value);
    }
        
    /** 
     * Obtains the DataServer state.
     */
    public final synchronized short getState() {
        return state;
    }
        
    /** Checks if read access is enabled. */    
    public final synchronized boolean canRead() {
        return _canRead();
    }
        
    // Should be invoked with lock acquired
    protected final boolean _canRead() {
        // True for READONLY_ACCESS_STATE and READWRITE_ACCESS_STATE only; prepared-to-commit and
        // closed allow no reads. The caller must hold this object's lock, as canRead does.
        return state <= READWRITE_ACCESS_STATE;
    }
        
    /** Checks if write access is enabled. */    
    public final synchronized boolean canWrite() {
        return _canWrite();
    }
        
    // Should be invoked with lock acquired
    protected final boolean _canWrite() {
        // Writing is allowed in READWRITE_ACCESS_STATE only. The caller must hold this object's
        // lock, as canWrite does.
        switch(state) { 
        case READWRITE_ACCESS_STATE:
            return true;
        default:
            return false;
        }
    }
        
        
    // ---------------------------------------------------------------------
    //  Memory and segment arrays
    // ---------------------------------------------------------------------
        
    /**
     * Provides total allocated size in bytes of the underlying resources.
     */
    public abstract long getAllocatedMemory() throws DataServerException, IllegalDataServerAccessException;
            
    /**
     * Provides used size in bytes of the underlying resources.
     */
    public abstract long getUsedMemory() throws DataServerException, IllegalDataServerAccessException;
        
    /**
     * Allocates a segment array to this DataServer
     * 
     * @param fieldname is the fieldname of the segment array
     * @exception IllegalArgumentException if fieldname already in use
     */
    public abstract SegmentArray allocate(String fieldname) 
    throws DataServerException,IllegalDataServerAccessException, IllegalArgumentException;

    /**
     * Gets a segment array from this DataServer
     * 
     * @param fieldname is the fieldname of the segment array
     */
    public abstract SegmentArray get(String fieldname)
    throws DataServerException,IllegalDataServerAccessException;

    /**
     * Gets all SegmentArrays contained by this server.
     * 
     * @return an array of segment arrays.
     */
    public abstract SegmentArray[] getSegmentArrays()
    throws DataServerException,IllegalDataServerAccessException;


    /** Closes this dataserver. */
    public  abstract void close()  throws DataServerException,IllegalDataServerAccessException;
        
    /** Commits all changes and ends current transaction */
    public  abstract void commit()  throws DataServerException,IllegalDataServerAccessException;

    /** Prepares a later commit. */
    public  abstract void prepareToCommit()  throws DataServerException,IllegalDataServerAccessException;
        
    /** Discards all changes and ends current transaction */
    public abstract void rollback()  throws DataServerException,IllegalDataServerAccessException;
        
    /** Deletes server. */
    public abstract void delete() throws DataServerException, IllegalDataServerAccessException;
        
    // ---------------------------------------------------------------------
    //  Defragment
    // ---------------------------------------------------------------------
        
    /** 
     *  Defragments the underlying storage.
     * 
     *  @param force - defragments regardless some implementation reasonable criteria
     */
    public abstract void defragment(boolean force) throws IllegalDataServerAccessException;
        
    /** Blocks until a running defragmentation has finished. */
    public abstract void waitUntilDefragmentationFinished() throws IllegalDataServerAccessException;
        
        
    // ---------------------------------------------------------------------
    //  Java extensions
    // ---------------------------------------------------------------------
        
    /** Returns a hash code value dataserver. */
    public final int hashCode() { return super.hashCode(); }
        
    /** Fixes the contract between equals and hashCode. */
    public final boolean equals(final Object v) { return v == this; }
        
    // ---------------------------------------------------------------------
    //  Exception factories
    // ---------------------------------------------------------------------
    protected final void allocateFailed(String fieldname) {
        // Throws instead of returning, unlike the factories below. Meant for allocate(fieldname)
        // meeting a name already present.
        throw new IllegalArgumentException("SegmentArray allocation failed: '"+fieldname+"' exists already in "+getURI());
    }
    /**
     * Returns rather than throws, so call sites write "throw unsupportedFeature(name)" and the
     * compiler sees the branch end.
     */
    protected static final IllegalFeatureException unsupportedFeature(String feature) {
        return new IllegalFeatureException(feature);
    }
    protected static final IllegalPropertyException unsupportedProperty(String property) {
        return new IllegalPropertyException(property);
    }   
    /**
     * Builds but does not throw. Example: property "p" with value 5 gives "Illegal Property Value
     * [p=5]".
     */
    public static final IllegalArgumentException illegalPropertyValue(String property, Object value) {
        return new IllegalArgumentException("Illegal Property Value ["+property+"="+value+"]");
    }
        
    public String toString() { 
        return getClass().getName()+'['+getURI()+']';
    }
}
