/*
 * A DataServer that keeps named segment arrays in a cached file and commits changes in two phases.
 * The state field moves between 0 (read-only), 1 (writable), 2 (prepared) and 3 (closed).
 * prepareToCommit writes the handle array when it is stale and records the prepared extent. commit
 * then makes the prepared extent the commit point, and rollback rereads both points from the root
 * block. Most public methods lock this object's monitor, and the background Defragger coordinates
 * with them through the defragger field and wait/notifyAll.
 */
package com.britelin.ds.cachedfile;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.IllegalDataServerAccessException;
import com.britelin.ds.InternalDataServerException;
import com.britelin.ds.SegmentArray;
import com.britelin.util.io.Input;
import com.britelin.util.logging.Logger;

import java.io.File;
import java.io.IOException;

class FileDataServer extends DataServer {
    static final Logger logger = Logger
	    .getLogger("com.britelin.ds.fds");

    /**
     * Tracks the bytes counted as used. It is compared with the file length to decide on auto
     * defragmentation and is reset to the end of the commit point on each commit.
     */
    final Counter usage = new Counter();

    final CachedFile cachedFile;

    final SegmentAccess segmentAccess;

    /**
     * Looked up by identity on interned ids; allocate replaces this field with the array that
     * appendEntry returns.
     */
    SharedSegmentArray[] segmentArrays;

    Defragger defragger;

    /**
     * Percentage of the file that must be in use; below it, checkAutoDefragmentation starts a
     * defragger.
     */
    int autoDefragmentationThreshold;

    int checkCounter;

    /**
     * Set when the segment array handles must be written again before the next commit; cleared
     * once they are written or flushed.
     */
    boolean handlesStale;

    boolean compressed;

    boolean temporary;

    /**
     * commitPoint and preparedPoint hold the same Extent instance unless a prepare wrote a new
     * handle array, so identity comparisons tell whether anything was prepared.
     */
    Extent commitPoint;

    Extent preparedPoint;

    boolean unused;

    /** Set while FileDataServerFactory.closeServer runs; guarded by its openServers monitor. */
    boolean closing;

    /** The defragger copies the changes made since the last commit, so none is lost at the swap. */
    boolean copyActual = true;

    final void debug(String message) {
	if (logger.logDebug())
	    logger.logDebug(this, message, describeState());
    }

    final void info(String message) {
	if (logger.logInfo())
	    logger.logInfo(this, message, null);
    }

    final void logState(String message) {
	if (logger.logInfo())
	    logger.logInfo(this, message, describeState());
    }

    final void warn(String message) {
	if (logger.logWarning())
	    logger.logWarning(this, message, logger.logDebug() ? describeState()
		    : null);
    }

    final void error(String message, Throwable cause) {
	if (logger.logError())
	    logger.logError(this, message, cause);
    }

    // ///////////////////////
    // Helper

    final void setUsed(long num) {
	usage.setUsed(num);

    }

    final void update(long freed, int addedRegistry, int modifiedHeader) {
	usage.update(freed, addedRegistry, modifiedHeader);
    }

    /**
     * f is one percent of the file length. Example: for a length of 2,000,000 bytes, f is 20000;
     * with a threshold of 40 the limit is 800,000, so 500,000 used bytes starts an async
     * defragmentation. Files of about 1,000,000 bytes or less never trigger it.
     */
    final void checkAutoDefragmentation() {
	try {
	    long f = cachedFile.length() / 100;
	    if ((f > 10000)
		    && (usage.getUsed() < f * autoDefragmentationThreshold)) {
		debug("Triggered auto defragmentation" //
			+ "\nFile space used/total (KB): " //
			+ (usage.getUsed() >> 10) + "/"
			+ (cachedFile.length() >> 10));
		defragment(true);
	    }
	} catch (IOException e) {
	    // A failed length read only skips this check; the caller's operation still succeeds.
	    warn("auto defragmentation start check failed...no worries");
	}
    }

    final void ensureReadable() {
	if (!_canRead())
	    throw new IllegalDataServerAccessException("read", this);
    }

    final void ensureWritable() {
	if (!_canWrite())
	    throw new IllegalDataServerAccessException("write", this);
    }

    final void throwReadFailed(IOException e) throws DataServerException {
	throw new DataServerException("File read failed (" + getURI() + ")", e);
    }

    final void throwWriteFailed(SegmentArray segmentArray, IOException e)
	    throws DataServerException {
	throw new DataServerException("File write failed (" + getURI() + '@'
		+ segmentArray.getId() + ")", e);
    }

    /**
     * Passes the three access and argument exception types through unchanged and wraps every other
     * RuntimeException, so this method always throws. That is why the callers' trailing returns
     * are unreachable.
     */
    final void rethrowWrapped(String message, RuntimeException e) {
	if (e instanceof InternalDataServerException)
	    throw e;
	if (e instanceof IllegalDataServerAccessException)
	    throw e;
	if (e instanceof IllegalArgumentException)
	    throw e;
	throw new InternalDataServerException(message, this, e);
    }

    final void closeFileQuietly() {
	try {
	    cachedFile.close();
	} catch (IOException e) {
	}
    }

    // ////////////////////////////////
    // Constructors

    FileDataServer(String uri, CachedFile cachedFile,
	    int autoDefragmentationThreshold, boolean compressed,
	    boolean temporary) {
	// Constructor for a new, empty server: it starts writable, with no segment arrays.
	super(uri);
	this.cachedFile = cachedFile;
	if (compressed)
	    segmentAccess = new DeflateSegmentCodec();
	else
	    segmentAccess = new SegmentAccess();
	this.compressed = compressed;
	this.temporary = temporary;
	this.autoDefragmentationThreshold = autoDefragmentationThreshold;
	this.segmentArrays = new SharedSegmentArray[0];
	this.state = 1;
	// The initial commit point spans bytes 35 to 52 (35 + 17), so the used count starts at its
	// end.
	setUsed(52L);
	this.commitPoint = this.preparedPoint = new Extent(35L, 17);
    }

    /**
     * Constructor for an existing file: it reads the root block to find the commit and prepared
     * points and loads the entries from the point that applies.
     */
    FileDataServer(String uri, CachedFile cachedFile,
	    int autoDefragmentationThreshold) throws DataServerException {
	super(uri);
	this.cachedFile = cachedFile;
	this.autoDefragmentationThreshold = autoDefragmentationThreshold;
	// eMessage names the current stage, so an IOException reports which step failed.
	String eMessage = "";
	try {
	    eMessage = "Reading commit point failed: ";
	    boolean readonly = isReadonly();
	    readCommitPoint();
	    Extent start = commitPoint;
	    // Equal points mean nothing is pending, so the server opens read-only or writable.
	    // Otherwise a prepared but uncommitted state is resumed from the prepared point, which
	    // needs write access.
	    if (commitPoint.equals(preparedPoint))
		state = readonly ? (short) 0 : (short) 1;
	    else {
		if (readonly)
		    throw new DataServerException(
			    "Cannot open \'prepared-to-commit\' DataServer " //
				    + "readonly: " + this);
		state = 2;
		start = preparedPoint;
	    }
	    eMessage = "Reading SegmentArray data failed: ";
	    DataServerFormat.loadEntries(this, start);
	} catch (IOException e) {
	    // The file is closed on any failure, because no server object exists to close it later.
	    closeFileQuietly();
	    throw new DataServerException(eMessage + this, e);
	} catch (DataServerException e) {
	    closeFileQuietly();
	    throw e;
	}
	// The codec is chosen only here because readCommitPoint sets the compressed flag from the root
	// block.
	if (compressed)
	    this.segmentAccess = new DeflateSegmentCodec();
	else
	    segmentAccess = new SegmentAccess();
    }

    /**
     * Reads the compression flag and both commit points from the root block.
     */
    private void readCommitPoint() throws IOException {
	Input in = DataServerFormat.readRootBlock(cachedFile);
	// Layout read here: the compressed flag at byte 10, then the commit point (long base, int
	// length), then the prepared point in the same form.
	in.seek(10);
	compressed = in.readBoolean();
	commitPoint = new Extent(in.readLong(), in.readInt());
	preparedPoint = new Extent(in.readLong(), in.readInt());
    }

    final Input openInput(Extent ext) throws IOException {
	return cachedFile.readBytes(ext.base, ext.length);
    }

    final File getFile() {
	return cachedFile.getFile();
    }

    /**
     * When the handles are stale, writes a new handle array after commitPoint and returns its
     * extent. Otherwise it returns the commitPoint instance itself, which prepareToCommit and
     * undoPrepareToCommit detect by identity.
     */
    final Extent currentCommitPoint() throws IOException {
	Extent point = commitPoint;
	if (handlesStale) {
	    Extent[] srHandles = DataServerFormat.entryHandles(segmentArrays);
	    point = DataServerFormat.writeHandleArray(cachedFile, srHandles,
		    usage, commitPoint);
	    handlesStale = false;
	}
	return point;
    }

    final void flushEntries() {
	if (handlesStale) {
	    DataServerFormat.flushEntries(segmentArrays);
	    handlesStale = false;
	}
    }

    /**
     * Callers must hold this object's monitor, since wait() needs it. onDefragmenterClosed clears
     * defragger and calls notifyAll to end the loop; an interrupt is printed and the wait goes on.
     */
    final void waitForDefragger() {
	while (defragger != null) {
	    try {
		debug("Waiting for defragger to finish ...");
		wait();
		if (defragger == null)
		    debug("defragger finished, continuing...");
	    } catch (InterruptedException e) {
		e.printStackTrace();
	    }
	}
    }

    /**
     * A deleted array must leave the handle array written at the next commit.
     */
    final void beginDelete() {
	waitForDefragger();
	handlesStale = true;
    }

    /**
     * checkCounter goes from 1 to 34, so the auto-defragmentation check runs on every 34th call,
     * and only while no defragger is running.
     */
    final void periodicCheck() {
	if (++checkCounter > 33) {
	    checkCounter = 0;
	    if (defragger == null)
		checkAutoDefragmentation();
	}
    }

    /**
     * Reads the field once into a local so a concurrent clear cannot cause a null dereference; it
     * sets the flag without taking the monitor.
     */
    final void signalDefragmenter() {
	Defragger dft = defragger;
	if (dft != null)
	    dft.pending = true;
    }

    /**
     * Not synchronized itself, yet notifyAll needs the monitor, so the caller must hold it. A
     * failed run closes the file and puts the server in state 3.
     */
    final void onDefragmenterClosed(boolean success) {
	if (!success) {
	    logger
		    .fatal(
			    this,
			    "closed by defragmenter, actual changes are lost - but not committed state",
			    null);
	    closeFileQuietly();
	    state = 3;
	}
	defragger = null;
	if (temporary)
	    cachedFile.getFile().deleteOnExit();
	notifyAll();
    }

    public synchronized long getLastCommitTime() throws DataServerException {
	ensureReadable();
	try {
	    // Reads the commit point's base from offset 11, then returns the long stored at that base.
	    long begin = cachedFile.readBytes(11L, 24).readLong();
	    return cachedFile.readBytes(begin, 8).readLong();
	} catch (IOException e) {
	    throw new DataServerException("read failed", e);
	}
    }

    public boolean getFeature(String uri) throws DataServerException {
	if (uri == "http://britelin.com/features/dataserver/file/cache-data")
	    return cachedFile.isCached();
	if (uri == "http://britelin.com/features/dataserver/file/lock")
	    return cachedFile.isLocked();
	if (uri == "http://britelin.com/features/dataserver/file/compress-segments")
	    return compressed;
	if (uri == "http://britelin.com/features/dataserver/file/cache-handle")
	    return cachedFile.isShared();
	return super.getFeature(uri);
    }

    public void setFeature(String uri, boolean value) throws DataServerException {
	try {
	    if (uri == "http://britelin.com/features/dataserver/readonly") {
		cachedFile.setReadOnly(value);
		// The access state changes only while the server is readable, so a closed server stays
		// closed.
		if (_canRead())
		    state = value ? READONLY_ACCESS_STATE : READWRITE_ACCESS_STATE;
	    } else if (uri == "http://britelin.com/features/dataserver/file/cache-data")
		cachedFile.setCached(value);
	    else if (uri == "http://britelin.com/features/dataserver/file/lock")
		cachedFile.setLocked(value);
	    else if (uri == "http://britelin.com/features/dataserver/file/cache-handle")
		cachedFile.setShared(value);
	    else {
		super.setFeature(uri, value); // handle common features
	    }
	} catch (IOException e) {
	    throw new DataServerException(
		    "Failed to set feature (\'" + uri + "\') to value '"
			    + value + "\').", e);
	}
    }

    public Object getProperty(String uri) throws DataServerException {
	return super.getProperty(uri);
    }

    public boolean isReadonly() {
	return cachedFile.isReadOnly();
    }

    public boolean isTemporary() {
	return temporary;
    }

    public synchronized long getAllocatedMemory() throws DataServerException {
	ensureReadable();
	try {
	    cachedFile.sync();
	    return cachedFile.length();
	} catch (IOException e) {
	    throwReadFailed(e);
	} catch (RuntimeException e) {
	    rethrowWrapped(null, e);
	}
	return 0; // unreachable
    }

    public synchronized long getUsedMemory() throws DataServerException {
	ensureReadable();
	return usage.getUsed();
    }

    /**
     * The defragger is signalled before taking the monitor, so a running defragger can see pending
     * work while this call waits for the lock.
     */
    public SegmentArray allocate(String id) throws DataServerException {
	signalDefragmenter();
	synchronized (this) {
	    ensureWritable();
	    try {
		// Interning makes the == comparisons with stored ids valid, for both the duplicate check
		// here and the lookup in get.
		String idKey = id.intern();
		int len = segmentArrays.length;
		for (int i = 0; i < len; i++)
		    if (segmentArrays[i].getId() == idKey)
			allocateFailed(idKey);
		SharedSegmentArray newEntry = new SharedSegmentArray(this, idKey, null);
		segmentArrays = DataServerFormat.appendEntry(segmentArrays,
			newEntry);
		// A running defragger is given the new array too, so it is carried into the defragmented
		// file.
		if (defragger != null)
		    defragger.addSegment(newEntry);
		return newEntry;
	    } catch (RuntimeException e) {
		rethrowWrapped(null, e);
	    }
	}
	return null; // unreachable
    }

    public synchronized SegmentArray get(String id) throws DataServerException {
	ensureReadable();
	try {
	    String idKey = id.intern();
	    for (int i = 0, len = segmentArrays.length; i < len; i++) {
		if (segmentArrays[i].getId() == idKey)
		    return segmentArrays[i];
	    }
	} catch (RuntimeException e) {
	    rethrowWrapped(null, e);
	}
	return null;
    }

    public synchronized SegmentArray[] getSegmentArrays()
	    throws DataServerException {
	ensureReadable();
	int len = segmentArrays.length;
	SegmentArray[] result = new SegmentArray[len];
	// A new array is returned, so callers cannot change the server's own array.
	System.arraycopy(segmentArrays, 0, result, 0, len);
	return result;
    }

    public synchronized void prepareToCommit() throws DataServerException,
	    IllegalDataServerAccessException {
	switch (state) {
	case 0:
	    return;
	case 2:
	case 3:
	    throw new IllegalDataServerAccessException("prepareToCommit", this);
	default:
	    // The prepare must not overlap a running defragmentation.
	    waitForDefragger();
	    try {
		preparedPoint = currentCommitPoint();
		// A different instance means a new handle array was written, so its extent is recorded in
		// the root slot; otherwise the file is left unchanged.
		if (preparedPoint != commitPoint) {
		    DataServerFormat.writeSlotHandle(cachedFile, preparedPoint,
			    false);
		    info("prepared to commit");
		}
	    } catch (IOException e) {
		error("prepare-to-commit-failed", e);
		throw new DataServerException("prepare-to-commit failed: ", e);
	    }
	    state = 2;
	    return;
	}
    }

    public synchronized void undoPrepareToCommit() throws DataServerException {
	if (state != 2)
	    throw new IllegalDataServerAccessException(this);
	try {
	    // The alternate slot is restored only if prepareToCommit wrote a new prepared point.
	    if (preparedPoint != commitPoint) {
		DataServerFormat.restoreFromAltSlot(cachedFile);
		preparedPoint = commitPoint;
	    }
	} catch (IOException e) {
	    error("undo prepare-to-commit failed", e);
	    throw new DataServerException(
		    "undoing prepare-to-commit failed", e);
	}
	state = 1;
	info("undo for prepared-to-commit successful");
    }

    public synchronized void commit() throws DataServerException {
	switch (state) {
	case 0:
	    return;
	// A writable server is prepared first; a prepared server (state 2) goes straight on to finish
	// the commit.
	case 1:
	    prepareToCommit();
	    break;
	case 3:
	    throw new IllegalDataServerAccessException("commit", this);
	default:
	    break;
	}
	if (preparedPoint != null) {
	    try {
		DataServerFormat.copyToAltSlot(cachedFile);
		commitPoint = preparedPoint;
		DataServerFormat.refreshEntries(segmentArrays);
		info("committed");
		state = 1;
		// After the commit, only the bytes up to the end of the new commit point are counted as
		// used.
		usage.resetWith(commitPoint.base + commitPoint.length);
	    } catch (IOException e) {
		throw new DataServerException("Commit failed", e);
	    }
	}
	checkAutoDefragmentation();
    }

    public synchronized void waitUntilDefragmentationFinished()
	    throws IllegalDataServerAccessException {
	waitForDefragger();
    }

    public synchronized void defragment(boolean async) {
	if (defragger != null) {
	    debug("Skipping defragmentation (defragger already running)");
	    return;
	}
	switch (state) {
	case 0:
	    // nothing to do
	    return;
	case 3:
	    throw new IllegalDataServerAccessException("commit", this);
	default:
	    // In sync mode the defragmentation runs while this monitor is held, so other synchronized
	    // calls block until it ends.
	    defragger = new Defragger(this);
	    if (async) {
		debug("Starting defragger (async mode)");
		defragger.schedule();
	    } else {
		info("Running defragger (sync mode)");
		defragger.defragment();
	    }
	    return;
	}
    }

    final boolean isClosed() {
	return state == 3;
    }

    /**
     * 
     * Close the DataServer.
     */
    public void close() throws DataServerException {
	FileDataServerFactory.closeServer(this, false);
	info("closed");
    }

    /**
     * Delete this DataServer (close and delete the underlying file).
     * 
     * @see #close
     */
    public void delete() throws DataServerException {
	FileDataServerFactory.closeServer(this, true);
	info("deleted");
    }

    synchronized void closeInternal(boolean force) throws DataServerException {
	waitForDefragger();
	// A forced close (delete) needs write access even when closed. A plain close of an already
	// closed server does nothing, and a prepared server cannot be closed.
	if (force)
	    ensureWritable();
	else if (state == 3)
	    return;
	else if (state == 2)
	    throw new IllegalDataServerAccessException("close", this);

	for (int i = 0, len = segmentArrays.length; i < len; i++)
	    segmentArrays[i].releaseAllClusters();

	File file = getFile();
	try {
	    cachedFile.close(); // may throw IOException
	    debug(("File closed"));
	} catch (IOException e) {
	    throw new DataServerException(
		    "Closed DataServer " + this
			    + ", but failed to close underlying file", e);
	} finally {
	    // The file is deleted and the state set to 3 even when closing the file failed.
	    if (temporary || force) {
		if (file.delete())
		    debug(((temporary ? "Temporary" : "") + " file deleted"));
		else
		    debug(((temporary ? "Temporary" : "") + " file NOT deleted"));
	    }
	    state = 3;
	}
    }

    public synchronized void rollback() throws DataServerException {
	waitForDefragger();
	if (isReadonly())
	    return;
	switch (state) {
	case 3:
	    throw new IllegalDataServerAccessException(this);
	// There is no break, so after undoing the prepare the flush and clearFreed steps below still
	// run.
	case 2:
	    undoPrepareToCommit();
	default:
	    flushEntries();
	    usage.clearFreed();
	}
	Extent startEntriesAt = commitPoint;
	try {
	    // Rereading the root block restores the commit and prepared points from disk, dropping all
	    // in-memory changes since the last commit.
	    readCommitPoint();
	    if (commitPoint.equals(preparedPoint))
		state = 1;
	    else {
		state = 2;
		startEntriesAt = preparedPoint;
	    }
	} catch (IOException e) {
	    throw new DataServerException(
		    "Reading commit-point data failed for " + this, e);
	}
	try {
	    DataServerFormat.loadEntries(this, startEntriesAt);
	} catch (IOException e) {
	    throw new DataServerException("Reading SegmentArray data failed for "
		    + this, e);
	}
	info("rollback successful");
	// The entries now match the file, so no handle rewrite is pending.
	handlesStale = false;
    }

    public String toString() {
	return "FileDataServer(" + getURI() + ')';
    }

    String describeState() {
	String tmp = states[getState()];
	if (compressed)
	    tmp += ";compressed";
	if (temporary)
	    tmp += ";temporary";
	Defragger defr = defragger;
	if (defr != null)
	    tmp += ";" + defr;
	tmp += ";auto-defrag=" + autoDefragmentationThreshold;
	return tmp;
    }
}
