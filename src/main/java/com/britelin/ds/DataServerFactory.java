package com.britelin.ds;

import com.britelin.util.Services;

/**
 * Base class of DataServer factories. Factories are registered by scheme;
 * the file data server factory is registered by default when available.
 */
public abstract class DataServerFactory 
{
    /**
     * Registered factories in registration order. Each new scheme replaces the array with a larger
     * copy. Never null once the static initializer has run.
     */
    static DataServerFactory []factories;

    /**
     * A factory whose scheme is already registered replaces the old one in the same slot, so
     * lookup order is kept. A new scheme is appended at the end. A null scheme throws
     * NullPointerException.
     */
    public static synchronized void registerFactory(DataServerFactory f) { 
	String scheme = f.getDataServerScheme();
	for (int i=0;i<factories.length;i++) {
	    if (scheme.equals(factories[i].getDataServerScheme())) {
		factories[i]=f;
		return;
	    }
	}
	DataServerFactory []tmp = new DataServerFactory[factories.length+1];
	System.arraycopy(factories,0,tmp,0,factories.length);
	tmp[tmp.length-1]=f;
	factories = tmp;
    }

    /**
     * Returns the first factory in registration order whose supportsURI accepts the uri, or null
     * when none does. Not synchronized.
     */
    public static DataServerFactory getFactoryFromURI(String uri) {
	for (int i=0;i<factories.length;i++) 
	    if (factories[i].supportsURI(uri)) {
		return factories[i];
	    }
	return null;
    }

    static {
	// Must run before registerFactory, which reads factories.length.
	factories = new DataServerFactory[0];

	// If the file data server factory cannot be instantiated, no factory is registered by default.
	DataServerFactory df;
	
	// Activate by default file data store
	if ((df = (DataServerFactory)Services.newInstanceOrNull("com.britelin.ds.fds.FileDataServerFactory"))!=null) {
	    registerFactory(df);
	}	
    }

    protected DataServerFactory() {  }


    // ---------------------------------------------------------------------
    //// DATASERVER SCHEMES
    // ---------------------------------------------------------------------

    /** Scheme used by URI representation of the datastore. */
    abstract public String getDataServerScheme();

    /**
     * Checks if this Factory recognizes this URI
     */
    abstract public boolean supportsURI(String uri);
	
    // ---------------------------------------------------------------------
    // Features
    // ---------------------------------------------------------------------

    /**
     * Gets feature value for given identifier.
     * @param name is the feature identifier.
     * @exception IllegalFeatureException is thrown if the feature is not supported.
     */
    public boolean getFeature(String name) throws IllegalFeatureException {
	// The defaults below reject every request; subclasses override what they support.
	throw DataServer.unsupportedFeature(name);
    }
    
    public void setFeature(String name, boolean value) throws IllegalFeatureException {
	throw DataServer.unsupportedFeature(name);
    }
	
    // ---------------------------------------------------------------------    
    // Properties
    // ---------------------------------------------------------------------

    public Object getProperty(String name) throws IllegalPropertyException {
	throw DataServer.unsupportedProperty(name);
    }
	
    public void setProperty(String name, Object value) throws IllegalPropertyException,IllegalArgumentException {
	throw DataServer.unsupportedProperty(name);
    }

	
    // ---------------------------------------------------------------------    
    // Factory methods
    // ---------------------------------------------------------------------
	
    /**
     * Creates a new DataServer.
     *
     * @return DataServer instance.
     */
    abstract public DataServer create() throws DataServerException;
	
    /**
     * Creates a new DataServer for given uri.
     *
     * @return DataServer instance.
     */
    public DataServer create(String uri) throws DataServerException,IllegalURIException {
	throw new IllegalURIException(uri);
    }
    
    /**
     * Creates a new DataServer for given store.
     *
     * @return DataServer instance.
     */
    public DataServer create(Object store) throws DataServerException,IllegalStoreException {
	// A null store gets its own message; otherwise the store's string form is reported.
	if (store==null) {
	    throw new IllegalStoreException("store==null");
	}
	throw new IllegalStoreException(store+"");
    }
	
    /**
     * Opens a DataServer. 
     *
     * @return DataServer instance.
     */
    public DataServer open(String uri) throws DataServerException,IllegalURIException {
	throw new IllegalURIException(uri);
    }
    
    /**
     * Opens a DataServer. 
     *
     * @return DataServer instance.
     */
    public DataServer open(Object store) throws DataServerException,IllegalStoreException {
	if (store==null) {
	    throw new IllegalStoreException("store==null");
	}
	throw new IllegalStoreException(store+"");
    }

    /**
     * Deletes a DataServer. 
     *
     * @return true if delete is successful otherwise returns false.
     */
    public boolean delete(String uri) throws DataServerException,IllegalURIException {
	throw new IllegalURIException(uri);
    }
    
    /**
     * Deletes a DataServer. 
     *
     * @return true if delete is successful otherwise returns false.
     */
    public boolean delete(Object store) throws DataServerException,IllegalStoreException {
	if (store==null) {
	    throw new IllegalStoreException("store==null");
	}
	throw new IllegalStoreException(store+"");
    }
    
    /**
     * Always throws. The void return lets callers use it as a statement.
     */
    protected static void createFailed(String uri) 
    throws DataServerException {
	throw new DataServerException("Create Failed ["+uri+"]");
    }
    /**
     * Wraps e as the nested exception when one is given.
     */
    protected static void openFailed(String uri, Exception e) 
    throws DataServerException {
	if (e==null)
	    throw new DataServerException("Open Failed ["+uri+"]");
	else 
	    throw new DataServerException("Open Failed ["+uri+"]", e);
    }
}
