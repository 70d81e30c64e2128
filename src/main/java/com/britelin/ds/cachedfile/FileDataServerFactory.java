/*
 * Creates, opens and deletes FileDataServer instances kept in single files, resolving "fds:" URIs
 * or plain paths to canonical files. Every server this factory opens or creates is registered in
 * the static openServers table, keyed by canonical path. Opening the same file twice therefore
 * returns the same server, and delete refuses any file found there. All lookups and inserts run
 * while holding openServers. closeServer marks a server as closing under that lock, closes it
 * outside the lock, then removes the entry; openServer and a second closeServer poll until the
 * flag clears. Per-factory settings start from config-driven Defaults, can be changed through
 * setters or feature and property names, and apply to servers opened or created afterwards.
 */
package com.britelin.ds.cachedfile;

import com.britelin.config.Config;
import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.DataServerFactory;
import com.britelin.ds.IllegalFeatureException;
import com.britelin.ds.IllegalPropertyException;
import com.britelin.ds.IllegalStoreException;
import com.britelin.ds.IllegalURIException;
import com.britelin.util.io.IoUtils;
import com.britelin.util.io.Input;
import com.britelin.util.io.TempFileManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * Handles the "fds:" scheme; the settings below belong to each factory instance, while openServers
 * is static and shared by every instance in the JVM.
 */
public class
FileDataServerFactory
    extends DataServerFactory
{

    public String
    getDataServerScheme() {
        return "fds:";
    }
    
    public boolean
    supportsURI(
        String uri)
    {
        if(uri.startsWith(getDataServerScheme()))
            return true;

        // A colon at index 0 is rejected. A colon at index 1 or 2, as in "C:\data\x.fds", counts
        // as part of a path. A string with no colon gives -1 and is accepted as well.
        int i = uri.indexOf(':');
        if(i == 0)
            return false;
        if(i <= 2)
            return true;     // short prefix such as a drive letter is no scheme
        for(int j = 0; j < i; j++)
         if(uri.charAt(j) == '/')
             return true;    // URIs with '/' in it are not a scheme but part of file name
        return false;
    }

    
    public
    static final String
        F_OPEN_FILE_READONLY="http://britelin.com/features/dataserver/file/open-readonly",
        F_CACHE_FILE_HANDLE="http://britelin.com/features/dataserver/file/cache-handle",
        F_LOCK_FILE="http://britelin.com/features/dataserver/file/lock",
        F_COMPRESS_SEGMENTS="http://britelin.com/features/dataserver/file/compress-segments",
        F_CACHE_FILE_DATA="http://britelin.com/features/dataserver/file/cache-data";
    
    public
    static final String
        P_TEMP_DIR="http://britelin.com/properties/dataserver/file/temp-dir",
        P_AUTO_DEFRAGMENTATION_THRESHOLD = "http://britelin.com/properties/dataserver/file/auto-defragmentation-threshold";

    /**
     * Maps canonical path strings to open FileDataServer instances; its monitor also guards the
     * closing flags and is the lock taken by the open, create, delete and close paths.
     */
    static final Hashtable openServers = new Hashtable ();
    
    /**
     * Callers must hold the openServers monitor. wait releases it for up to 20 ms so a closing
     * thread can finish, and any exception, including an interrupt, is swallowed.
     */
    static
    void waitOnLock () {
        try {
            openServers.wait (20L);
        } catch (Exception x) {}
    }
    
    final
    File toFile (
        Object store)
    {
        // A File is used as is and a String goes through uriToFile; any other type, including
        // null, raises IllegalStoreException.
        if(store instanceof File)
            return (File)store;
        if(store instanceof String)
            return uriToFile((String)store);
        throw new IllegalStoreException("store argument must either be a java.lang.String or java.io.File");
    }
    
    final
    File uriToFile (
        String uri)
    {
        if(uri == null)
            throw new NullPointerException("URI argument must not be null");

        String scheme = getDataServerScheme();
        String path;
        // "fds:/data/a.fds" becomes path "/data/a.fds"; without the scheme, the whole string is
        // used only if supportsURI accepts it.
        if(uri.startsWith(scheme))    // usual case: scheme is present
            path = uri.substring(scheme.length());
        else
            if(supportsURI(uri))
                path = uri;
            else
                throw new IllegalURIException(uri);

        return new File(path);
    }

    
    public
    DataServer open (
        File file)
        throws DataServerException
    {
        return openServer(file, 0);
    }
    
    public
    DataServer open (
        Object store)
        throws DataServerException
    {
        // The Object and String forms resolve to a File first, so each open overload ends in
        // openServer with access 0.
        return open(toFile(store));
    }
    
    public
    DataServer open (
        String uri)
        throws DataServerException
    {
        return openServer(uriToFile(uri), 0);
    }
    
    static
    void failOpen (
        File file,
        String msg,
        Exception ex)
        throws DataServerException
    {
        // The message texts start with a space, so the result reads like "File: /data/a.fds does
        // not exist".
        DataServerFactory.openFailed("File: " + file + msg, ex);
    }
    
    static final String className = "com.britelin.ds.fds.FileDataServerFactory";
    
    /**
     * Read once, when Defaults is first used, from the config section named by className; missing
     * entries leave each flag false and the threshold at 50 percent.
     */
    static
    class Defaults {
        static boolean openFileReadonly = Config.getSectionBoolean (className, "OpenFileReadonly", false);
        static boolean lockFile = Config.getSectionBoolean (className, "LockFile", false);        
        static boolean cacheFileData = Config.getSectionBoolean (className, "CacheFileData", false);
        static boolean cacheFileHandle = Config.getSectionBoolean (className, "CacheFileHandle", false);
        static boolean compressSegments = Config.getSectionBoolean (className, "CompressSegments", false);
        static int autoDefragmentationThreshold = Config.getSectionInt (className, "AutoDefragmentationThreshold", 50);
    }
    
    /**
     * Instance copies of the defaults. Changing one affects later opens and creates, and
     * openServer also pushes some flags onto a server that is already open.
     */
    boolean openFileReadonly=Defaults.openFileReadonly;
    final public boolean getOpenFileReadonly() {return openFileReadonly;}

    boolean lockFile=Defaults.lockFile;
    final public boolean getLockFile() {return lockFile;}

    boolean cacheFileData=Defaults.cacheFileData;
    final public boolean getCacheFileData() {return cacheFileData;}
    
    boolean cacheFileHandle=Defaults.cacheFileHandle;
    final public boolean getCacheFileHandle() {return cacheFileHandle;}
    
    boolean compressSegments=Defaults.compressSegments;
    final public boolean getCompressSegments() {return compressSegments;}

    final public
    void setOpenFileReadonly (boolean openFileReadonly) {
        this.openFileReadonly = openFileReadonly;
    }
    
    final public
    void setLockFile (boolean lock) {
        lockFile = lock;
    }
    
    final public
    void setCacheFileData (boolean cacheFileData) {
        this.cacheFileData = cacheFileData;
    }

    final public
    void setCacheFileHandle (boolean cacheFileHandle) {
        this.cacheFileHandle = cacheFileHandle;
    }

    final public
    void setCompressSegments (boolean compressSegments) {
        this.compressSegments = compressSegments;
    }

    int autoDefragmentationThreshold = Defaults.autoDefragmentationThreshold;
    final public int getAutoDefragmentationThreshold() {return autoDefragmentationThreshold;}
    
    final public
    void setAutoDefragmentationThreshold (int percent) {
        // The valid range is 0..100 inclusive; a request of 150 leaves the previous value in
        // place.
        if(percent < 0 || percent > 100)
            return;     // out-of-range values are ignored
        autoDefragmentationThreshold = percent;
    }
            
    /**
     * When null, create() asks TempFileManager for the temporary file instead of using a
     * directory.
     */
    File tempDir;
    
    final public
    void setTempDir (File dir) {
        if(dir == null)
            tempDir = null;
        else
            try {
                // The path is canonicalised before checking it. A directory that is missing, is
                // not a directory, or is not both readable and writable leaves the earlier tempDir
                // unchanged, as does an IOException.
                File d = new File (dir.getCanonicalPath());
                if(d.exists()
                && d.isDirectory()
                && d.canRead()
                && d.canWrite())
                    tempDir = d;
            } catch (IOException x) {x.printStackTrace();}
    }
    
    final public File getTempDir() {return tempDir;}
    
    final
    DataServer openServer (
        File file,
        int access)
        throws DataServerException
    {
        // The canonical form makes different spellings of one path share a single openServers
        // entry and therefore one server.
        file = IoUtils.canonicalFile(file);
        String canonicalPath = file.getPath();
        boolean waitWarning = true;
        // Repeats only while an existing server for this path is closing; each pass re-reads the
        // map after waitOnLock, so the re-open sees the state closeServer left behind.
        while(true) {
            synchronized(openServers) {
                FileDataServer ds = (FileDataServer) openServers.get (canonicalPath);
                if(ds != null) {
                    if(ds.closing) {
                        if(waitWarning) {
                            FileDataServer.logger.debug ("FileDataServerRepository",
                                "re-open must wait until pending close has finished", null);
                            waitWarning = false;
                        }
    
                        waitOnLock ();
                        continue;
                    }

                    // in case factory settings changed, apply them to existing server
                    if(!openFileReadonly)
                        if(ds.isReadonly()
                        )
                            ds.setFeature("http://britelin.com/features/dataserver/readonly", false);
                    // On a shared server, flags are only switched on, never off, and read-only is
                    // only cleared, so a setting one opener asked for stays in force for later
                    // openers.
                    if(cacheFileData)
                        if(!ds.getFeature(F_CACHE_FILE_DATA)
                        )
                            ds.setFeature(F_CACHE_FILE_DATA, true);
                    if(cacheFileHandle)
                        if(!ds.getFeature(F_CACHE_FILE_HANDLE)
                        )
                            ds.setFeature(F_CACHE_FILE_HANDLE, true);
                    if(lockFile)
                        if(!ds.getFeature(F_LOCK_FILE)
                        )
                            ds.setFeature(F_LOCK_FILE, true);
                        
                    return ds;
                }

                
                // The checks run in order: existence, readability, then writability, the last only
                // when the file will be opened writable.
                if(!file.exists())
                    failOpen (file, " does not exist", null);
    
                if(!file.canRead())
                    failOpen (file, " is not readable", null);
    
                if(!openFileReadonly && !file.canWrite())
                    failOpen (file, " is not writeable", null);
    
                CachedFile cf = null;
                try {
                    // Separators become '/', so on Windows "C:\data\a.fds" yields
                    // "fds:C:/data/a.fds".
                    String uri = getDataServerScheme()
                               + canonicalPath.replace (File.separatorChar, '/');
    
                    cf =
                        new CachedFile (file, openFileReadonly,
                                        lockFile, cacheFileData, cacheFileHandle);
    
                    // The first 10 bytes hold an 8-byte identifier followed by a 2-byte unsigned
                    // version, which must equal 1.
                    Input fds = cf.readBytes (0L, 10);
                    long id = fds.readLong ();
                    if(id != 993657457871L)
                        failOpen (file, " is not a FileDataServer file", null);
    
                    int v = fds.readU2 ();
                    if(v != 1)
                        failOpen (file, " has wrong FDS_VERSION", null);
    
                    ds = new FileDataServer (
                        uri,
                        cf,
                        autoDefragmentationThreshold);
                    // The server is registered only after the header checks pass, so a refused
                    // file never enters the map.
                    openServers.put (canonicalPath, ds);
                    ds.logState ("Opened");
                    return ds;
                } catch (IOException x) {
                    failOpen(file, " read failed", x);
                    return null;
                } finally {
                    // A refused file is closed again, which also removes its lock file.
                    if(ds == null && cf != null)
                        try { cf.close(); } catch (IOException x) {}
                }    // end try
            }    // end sync
        }
    }
    
    public boolean
    delete (
        String uri)
        throws DataServerException,
               IllegalURIException
    {
        return delete(uriToFile(uri));
    }

    public boolean
    delete (
        Object store)
        throws DataServerException,
               IllegalStoreException
    {
        return delete(toFile(store));
    }

    public
    boolean delete (
        File file)
        throws DataServerException
    {
        // Returns false when the file is open, unreadable, or its header cannot be read; true when
        // the file is already absent; otherwise the result of File.delete.
        file = IoUtils.canonicalFile(file);
        String canonicalPath = file.getPath();
        synchronized(openServers)
         {
            DataServer serv = (DataServer) openServers.get (canonicalPath);
            if(serv != null)
                return false;    // currently in use
    
            if(!file.exists())
                return true;
                
            if(!file.canRead())
                return false;
    
            // read fds header, refuse to delete files that are no FileDataServer files
            RandomAccessFile r = null;
            // Only the 8-byte identifier is compared here, not the version. If fewer bytes are
            // read, the rest of the new buffer stays zero.
            byte[] b = new byte [10];
            try {
                r = new RandomAccessFile (file, "r");
                r.seek (0L);
                r.read (b, 0, 10);
                r.close ();
                r = null;
            } catch (IOException x) {
                if(r != null) try { r.close(); } catch (Exception x2) {}
                return false;
            }
    
            Input in = new Input (b);
            try {
                long id = in.readLong();
                if (id != 993657457871L)
                    failOpen (file, " is not a FileDataServer file", null);
                return file.delete();
            } catch (IOException x) {
                return false;
            }
        }
    }
    
    /**
     * The closing flag is set under the lock, but closeInternal runs outside it so other paths stay
     * usable. Openers of this file wait meanwhile. The finally block resets the flag even if
     * closeInternal throws. The map entry is removed only when isClosed answers true.
     */
    static
    void closeServer (
        FileDataServer ds,
        boolean dispose)
        throws DataServerException
    {
        synchronized (openServers) {
            // A second close of the same server waits here until the first close has finished.
            while(ds.closing)
                waitOnLock ();
            ds.closing = true;
        }
        
        // The path is captured before closing, so it is still available for removing the entry
        // after closeInternal.
        String fileName = ds.cachedFile.getFile().getAbsolutePath();
        try {
            ds.closeInternal (dispose);
        } finally {
            synchronized (openServers) {
                if(ds.isClosed()
                && fileName != null
                )
                    openServers.remove (fileName);
                ds.closing = false;
            }
        }
    }
    
    public
    DataServer create () throws DataServerException {
        try {
            synchronized(openServers) {
                // The temporary file is made inside the lock, in tempDir if set and otherwise
                // through TempFileManager. temp=true makes createServer schedule deleteOnExit, and
                // an IOException is reported through createFailed.
                return createServer(
                    tempDir != null ? File.createTempFile("FDS", ".tmp", tempDir)
                                    : TempFileManager.createTempFile("FDS", ".tmp"),
                    true);
            }
        } catch (IOException x) {
            createFailed (""+x);
            return null;
        }
    }
    
    public DataServer
    create (
        File file)
        throws DataServerException
    {
        // The public create overloads pass temp=false, so their files stay after the JVM exits.
        return createServer(file, false);
    }
    
    public
    DataServer create (
        Object store)
        throws DataServerException
    {
        return createServer(toFile(store), false);
    }
    
    public
    DataServer create (
        String uri)
        throws DataServerException
    {
        return createServer(uriToFile(uri), false);
    }
    
    final
    DataServer createServer (
        File file,
        boolean temp)
        throws DataServerException
    {
        file = IoUtils.canonicalFile(file);
        String canonicalPath = file.getPath();

        FileDataServer ds;
        synchronized (openServers) {

            // An existing file is accepted only if it is empty, such as the zero-length file
            // create() has just made.
            if(file.exists()
            && file.length() > 0
            )
                createFailed ("File: " + file + " must not exist or contain data");

            CachedFile cachedFile = null;
            try {
                // Always opened writable, whatever openFileReadonly says, so the header can be
                // written; compressSegments takes effect only here, going both to the header and
                // to the server.
                cachedFile = new CachedFile (file, false,
                                      lockFile, cacheFileData, cacheFileHandle);
                DataServerFormat.writeHeader (cachedFile, compressSegments);

                String uri = getDataServerScheme()
                           + canonicalPath.replace (File.separatorChar, '/');

                ds = new FileDataServer (
                    uri,
                    cachedFile,
                    autoDefragmentationThreshold,
                    compressSegments,
                    temp);

                // Registered like an opened server, so a later open of the same path returns this
                // instance.
                openServers.put (canonicalPath, ds);
                if(temp) {
                    ds.logState ("Created (temporary)");
                    file.deleteOnExit();
                }else
                    ds.logState ("Created");
    
            } catch (IOException x) {
                // The partly set up CachedFile is closed before the error is wrapped in
                // DataServerException.
                if(cachedFile != null)
                    try { cachedFile.close(); } catch (IOException e) {}
                throw new DataServerException("Creation failed", x);
            }    // end try
        }
        return ds;
    }

    public boolean getFeature(String name) throws IllegalFeatureException {
        // Names are compared with ==, so callers must pass the F_ constants themselves; any other
        // name goes to the superclass.
        if(name == F_OPEN_FILE_READONLY)
            return openFileReadonly;
        if(name == F_CACHE_FILE_DATA)
            return cacheFileData;
        if(name == F_LOCK_FILE)
            return lockFile;
        if(name == F_COMPRESS_SEGMENTS)
            return compressSegments;
        if(name == F_CACHE_FILE_HANDLE)
            return cacheFileHandle;
        return super.getFeature(name);
    }
    
    public void setFeature(String name, boolean value) throws IllegalFeatureException
    {
        if(name == F_OPEN_FILE_READONLY)
            openFileReadonly = value;
        else if(name == F_CACHE_FILE_DATA)
            cacheFileData = value;
        else if(name == F_LOCK_FILE)
            lockFile = value;
        else if(name == F_COMPRESS_SEGMENTS)
            compressSegments = value;
        else if(name == F_CACHE_FILE_HANDLE)
            cacheFileHandle = value;
        else super.setFeature(name, value);
    }    
        
    public Object getProperty(String name) throws IllegalPropertyException
    {
        if(name == P_TEMP_DIR)
            return getTempDir();
        // The threshold is returned boxed as an Integer; the temp directory may be null.
        if(name == P_AUTO_DEFRAGMENTATION_THRESHOLD)
            return new Integer(getAutoDefragmentationThreshold());
        return super.getProperty(name);
    }

    public void setProperty(String name, Object value) throws IllegalPropertyException, IllegalArgumentException
    {
        if(name == P_TEMP_DIR)
        {
            // Accepts null, a File or a path String; any other type raises illegalPropertyValue,
            // and an unusable directory is dropped by setTempDir.
            if(value == null)
                setTempDir(null);
            else if(value instanceof File)
                setTempDir((File)value);
            else if(value instanceof String)
                setTempDir(new File(value.toString()));
            else throw DataServer.illegalPropertyValue(name, value);
        }
        else
        {
            if(name == P_AUTO_DEFRAGMENTATION_THRESHOLD)
            {
                // Only Integer is accepted; a value outside 0..100 passes this check but is then
                // ignored by the setter.
                if(value instanceof Integer)
                    setAutoDefragmentationThreshold(((Integer)value).intValue());
                else throw DataServer.illegalPropertyValue(name, value);
            }
            else super.setProperty(name, value);
        }
    }
    
}    // end FileDataServerFactory
