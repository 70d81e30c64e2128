/*
 * Compacts a data-server file by copying only the block extents still referenced into a sibling
 * file ending in .defrag, then renaming that file over the source. A single background thread
 * takes Defragger instances from a static linked queue and runs defragment, which synchronizes on
 * the server. It first copies the committed segment arrays into mirror arrays and writes their
 * commit point into the new file, then copies the live arrays' changes made since that commit.
 * Meanwhile freeBlock, updateBlock and relocateBlock patch the mirrors for blocks that are already
 * copied, and waitForPending gives such notifications time to arrive between buffer flushes. On
 * success the live arrays take the mirrors' locations, and the server takes the new commit point
 * and space counter.
 */
package com.britelin.ds.cachedfile;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
  *  Internal background worker used by {@link FileDataServer} to compact the
  *  underlying source file by rewriting the current byte extents into a fresh
  *  file.
  *
  */
final class Defragger
{
    /**
     * Groups digits in threes and keeps at most one fractional digit, so 1234567 prints as
     * 1,234,567 and 2.5 as 2.5.
     */
    final static DecimalFormat formatter = new DecimalFormat("###,###.#");

    final FileDataServer server;

    /**
     * The server's open data file; it is closed before the renames and reopened afterwards at the
     * same path.
     */
    final CachedFile sourceFile;
    /**
     * Created by startDefrag and deleted by abortDefrag when any step fails.
     */
    CachedFile defragFile;

    /**
     * Bytes in use in the defragmented file, starting at the 35 copied header bytes; on success it
     * replaces server.usage.
     */
    final Counter space;
    CopyBuffer copyBuffer;
    /**
     * committedSegments and defragSegments share indices, as do actualSegments, actualMatches and
     * committedMatches; a committed match is null for a live array that has no committed
     * counterpart.
     */
    SharedSegmentArray[] committedSegments, defragSegments, actualSegments, committedMatches, actualMatches;
    /**
     * Progress markers read by findMatch: the index in actualSegments being copied and the block
     * index of the last entry placed by the latest flush. While both are -1, findMatch returns
     * null for every notification.
     */
    int copyIndex = -1, lastWritten = -1;

    /**
     * Shared by CopyBuffer batches and by direct copies in copyBlock and relocateBlock; sized by
     * allocateBuffer.
     */
    byte[] buffer;

    int bufferSize;
    /**
     * Only counted, for the summary that defragment logs.
     */
    long ioReads, ioWrites;

    boolean committing;
    String status;
    /**
     * Written by writeCommitPoint; on success it becomes both the server's commit point and its
     * prepared point.
     */
    Extent commitPoint;

    /**
     * Read and cleared by waitForPending; volatile so that each check in its loop sees the latest
     * write from any thread.
     */
    volatile boolean pending;
    /**
     * Tallied only for the final summary.
     */
    int interrupts, notifications;
    /**
     * Set by relocateBlock when its copy fails, and thrown from the next waitForPending call on
     * the defragmenting thread.
     */
    IOException asyncError;

    /**
     * Link to the next queued defragger; null at the tail.
     */
    Defragger nextInQueue;

    //------------------------------------------------------------------------
    // WorkThread Implementation
    //------------------------------------------------------------------------

    final static Object queueLock = new Object();

    /**
     * Both guarded by queueLock; the head is handed out next and the tail receives new entries.
     */
    static Defragger queueHead, queueTail;

    /**
     * workerThread is the running DefragThread, or null when none runs; creatorThread is the
     * thread that started it, and the worker exits once that thread has died and the queue is
     * empty.
     */
    static Thread workerThread, creatorThread;

    /**
     * Shifting by 10 divides by 1024 and drops the remainder, so 3,500,000 bytes prints as
     * 3,417KB.
     */
    static String formatSize(long bytes)
    {
        return new StringBuffer()
            .append(formatter.format(bytes >> 10))
            .append("KB")
            .toString();
    }

    static String formatDuration(long msec)
    {
        // Below one second the value stays in milliseconds (999 gives 999ms); from then on it is
        // divided as a float, so 2500 gives 2.5sec.
        if (msec < 1000)
            return new StringBuffer()
                .append(formatter.format(msec))
                .append("ms")
                .toString();

        return new StringBuffer()
            .append(formatter.format(msec/1000f))
            .append("sec")
            .toString();
    }

    static String formatCount(long count)
    {
        return formatter.format(count);
    }

    //------------------------------------------------------------------------
    // APIs
    //------------------------------------------------------------------------

    Defragger(FileDataServer server)
    {
        this.server = server;
        sourceFile = server.cachedFile;
        space = new Counter();
    }

    //------------------------------------------------------------------------
    // Copy-Buffer Implementation & APIs
    //------------------------------------------------------------------------

    private void allocateBuffer()
    {
        // Asks for a collection first, so that freeMemory is read after reclaimable objects have
        // had a chance to be freed.
        System.gc();

        // One eighth of free memory, clamped to the range from 1 MB to 16 MB: 40 MB free gives
        // 5,242,880 bytes, 4 MB free is raised to 1,048,576, and 200 MB free is capped at
        // 16,777,216.
        bufferSize = Math.max(
            1048576,
            (int) Math.min(1<<24, Runtime.getRuntime().freeMemory()/8)
        );

        buffer = new byte[bufferSize];
        // CopyBuffer takes this buffer in its constructor, so the array has to exist first.
        copyBuffer = new CopyBuffer();
    }

    final void copyBlock(long position, int size)
        throws IOException
    {
        sourceFile.copyTo(position, size, defragFile, buffer);
    }

    private void startDefrag()
        throws IOException
    {
        // The temporary file sits next to the source file, with the same path plus .defrag.
        File file = new File(server.getFile().getAbsolutePath() + ".defrag");

        // A file left from an earlier run is removed first. The IOException carries no message, so
        // the catch in defragment reports only this status.
        if (file.exists() && !file.delete())
        {
            status = "Start failed - could not delete existing defragger file: " + file;
            throw new IOException();
        }

        // Set ahead of the open and the first copy, so that a failure in either reports this text.
        status = "Start failed - could not initialize new defragger file: " + file;
        defragFile = sourceFile.openCachedSibling(file, false);
        // The first 35 bytes of the source are copied unchanged and counted as used before any
        // block is appended.
        copyBlock(0, 35);
        space.setUsed(35);
    }

    private void abortDefrag()
    {
        try
        {
            if (defragFile != null)
            {
                defragFile.closeAndDelete();
            }
        }
        catch (IOException e)
        {
            // The failure is only logged; abortDefrag never throws, so callers can go on to report
            // the failed run.
            server.error("Defragger: deleting defragger file failed: " + defragFile.getFile(), null);
        }
    }

    // ========================================================================
    // Committing Implementation
    // ========================================================================

    private void loadCommittedSource()
        throws IOException
    {
        status = "loading commited source data failed";

        // Reads the committed slot handle, then the handle array it points to, and builds one
        // segment array per handle, in the same order.
        Extent arrayHandlesHandle = DataServerFormat.readSlotHandle(sourceFile, true);
        Extent[] arrayHandles = DataServerFormat.readHandleArray(sourceFile, arrayHandlesHandle);
        int count = arrayHandles.length;
        committedSegments = new SharedSegmentArray[count];
        for (int i = 0; i < count; i++)
            committedSegments[i] = new SharedSegmentArray(server, arrayHandles[i]);
    }

    private void createCommittedCopies()
    {
        // One mirror per committed array at the same index, which copyCommitted, writeCommitPoint
        // and matchSegments all rely on.
        defragSegments = new SharedSegmentArray[committedSegments.length];
        for (int i = 0; i < defragSegments.length; i++)
        {
            SharedSegmentArray committedArray = committedSegments[i];
            defragSegments[i] = new SharedSegmentArray(committedArray, this);
        }
    }

    private void copyCommittedSegments(SharedSegmentArray source, SharedSegmentArray target)
        throws IOException
    {
        // Indices are packed 8 bits per level: rootIndex 1 and clusterIndex 2 give entryIndex 258,
        // and dataIndex 3 then gives blockIndex 66,051, whose low byte 3 is recovered later with &
        // 0xff.
        int rootSize = source.rootCluster.size;
        for (int rootIndex = 0; rootIndex < rootSize; rootIndex++)
        {
            // Each cache get is paired with an unlock in a finally block, so clusters are released
            // even when a copy throws.
            Cluster cluster = (Cluster) SharedSegmentArray.firstLevelCache.get(source, rootIndex);

            try
            {
                for (int clusterIndex = 0; clusterIndex < cluster.size; clusterIndex++)
                {
                    int entryIndex = (rootIndex << 8) + clusterIndex;
                    Cluster cachedCluster = (Cluster) SharedSegmentArray.secondLevelCache.get(source, entryIndex);

                    try
                    {
                        for (int dataIndex = 0; dataIndex < cachedCluster.size; dataIndex++)
                        {
                            int blockIndex = (entryIndex << 8) + dataIndex;
                            int length = cachedCluster.getValue(dataIndex);
                            // Only positive lengths count toward used space.
                            if (length > 0)
                                space.addUsed(length);

                            // Every slot is written, including empty ones, so that the mirror
                            // receives each committed entry; entries with no length take no buffer
                            // space.
                            copyBuffer.writeEntry(target, blockIndex, cachedCluster.getKey(dataIndex), length);
                        }
                    }
                    finally
                    {
                        SharedSegmentArray.secondLevelCache.unlock(cachedCluster);
                    }
                }
            }
            finally
            {
                SharedSegmentArray.firstLevelCache.unlock(cluster);
            }
        }

        // The final flush waits for pending notifications before the next array is copied.
        copyBuffer.flushBuffer(target, true);
    }

    private void copyActualSegments(SharedSegmentArray actualSegments, SharedSegmentArray commitedSegments, SharedSegmentArray segments)
        throws IOException
    {
        Counter spaceCounter = server.usage;
        // With no committed match, idLimit is 0, so every id counts as new and is copied.
        int idLimit = commitedSegments == null ? 0 : commitedSegments.segmentIdLimit;

        Cluster rootCluster = actualSegments.rootCluster;
        for (int rootIndex = 0; rootIndex < rootCluster.size; rootIndex++)
        {
            Cluster cluster = (Cluster) SharedSegmentArray.firstLevelCache.get(actualSegments, rootIndex);
            try
            {
                for (int clusterIndex = 0; clusterIndex < cluster.size; clusterIndex++)
                {
                    int entryIndex = (rootIndex << 8) + clusterIndex;
                    Cluster cachedCluster = (Cluster) SharedSegmentArray.secondLevelCache.get(actualSegments, entryIndex);
                    try
                    {
                        // Only clusters that are dirty, or whose stored key the server usage
                        // counter does not report as below, are examined; the rest are skipped.
                        if (cachedCluster.dirty || !spaceCounter.isBelow(cluster.getKey(clusterIndex)))
                        {
                            // The committed cluster is fetched only when the first id of this
                            // cluster is below idLimit. Every id in the cluster is at least
                            // entryIndex << 8, so the old cluster is non-null whenever id <
                            // idLimit. With idLimit 300, entryIndex 1 starts at id 256 and is
                            // fetched; entryIndex 2 starts at 512 and gets null.
                            Cluster oldCachedCluster = entryIndex << 8 < idLimit
                                ? (Cluster) SharedSegmentArray.secondLevelCache.get(commitedSegments, entryIndex)
                                : null;

                            try
                            {
                                for (int dataIndex = 0; dataIndex < cachedCluster.size; dataIndex++)
                                {
                                    int id = (entryIndex << 8) + dataIndex;
                                    // Records equal to the committed record are skipped, because
                                    // the mirror already holds the copy made by copyCommitted.
                                    if ((id >= idLimit) || !cachedCluster.recordEquals(dataIndex, oldCachedCluster))
                                    {
                                        int newSize = cachedCluster.getValue(dataIndex);
                                        int oldSize = id >= idLimit ? 0 : oldCachedCluster.getValue(dataIndex);
                                        // Moves the counter from the committed size to the new
                                        // size; negative new sizes count as zero.
                                        space.update(0, oldSize, Math.max(0, newSize));

                                        // An entry that will not fit forces a flush here that
                                        // waits for pending notifications, rather than the
                                        // non-waiting flush inside writeEntry.
                                        if ((newSize > 0) && (newSize + copyBuffer.usedBytes > copyBuffer.capacity))
                                            copyBuffer.flushBuffer(segments, true);

                                        copyBuffer.writeEntry(segments, id, cachedCluster.getKey(dataIndex), cachedCluster.getValue(dataIndex));
                                    }
                                }
                            }
                            finally
                            {
                                if (oldCachedCluster != null)
                                    SharedSegmentArray.secondLevelCache.unlock(oldCachedCluster);
                            }
                        }
                    }
                    finally
                    {
                        SharedSegmentArray.secondLevelCache.unlock(cachedCluster);
                    }
                }
            }
            finally
            {
                SharedSegmentArray.firstLevelCache.unlock(cluster);
            }
        }

        // The last batch of an array is written without waiting for notifications.
        copyBuffer.flushBuffer(segments, false);
    }

    private void copyCommitted()
        throws IOException
    {
        for (int i = 0; i < committedSegments.length; i++)
        {
            SharedSegmentArray actualSegmentArray = committedSegments[i];
            // Each array sets its own status, so a failure names the array that was being copied.
            status = "Copying committed segment-array '" + actualSegmentArray.getId() + "' failed";
            copyCommittedSegments(actualSegmentArray, defragSegments[i]);
        }
    }

    private void writeCommitPoint()
        throws IOException
    {
        status = "Writing commit point failed!";
        for (int i = 0; i < defragSegments.length; i++)
        {
            SharedSegmentArray commitedSegments = committedSegments[i];
            SharedSegmentArray segments = defragSegments[i];

            // The mirrors take the committed id limit, count and free-id head, and are marked
            // modified so that their entries are written with the handle array.
            segments.segmentIdLimit = commitedSegments.segmentIdLimit;
            segments.segmentCount = commitedSegments.segmentCount;
            segments.firstFreeId = commitedSegments.firstFreeId;
            segments.modified = true;
        }

        // The handle array is written into the defrag file, the first slot is pointed at it, and
        // that slot is then duplicated into the alternate slot.
        Extent[] entryHandles = DataServerFormat.entryHandles(defragSegments);
        commitPoint = DataServerFormat.writeHandleArray(defragFile, entryHandles, space, new Extent());

        // Write first slot
        DataServerFormat.writeSlotHandle(defragFile, commitPoint, false);

        // Copy to second slot
        DataServerFormat.copyToAltSlot(defragFile);

        DataServerFormat.refreshEntries(defragSegments);
    }

    // ========================================================================
    // Actual Data Implementation
    // ========================================================================

    private void snapshotActual()
    {
        // Takes the server's current array of live segment arrays; addSegment replaces this
        // reference when arrays are added later.
        actualSegments = server.segmentArrays;
    }

    private void matchSegments()
    {
        actualMatches = new SharedSegmentArray[actualSegments.length];
        committedMatches = new SharedSegmentArray[actualSegments.length];

        segmentLoop:
        for (int i = 0; i < actualSegments.length; i++)
        {
            // Finds the committed array with the same id; its mirror then receives this live
            // array's changes.
            String id = actualSegments[i].getId();
            for (int j = 0; j < defragSegments.length; j++)
            {
                if (id == committedSegments[j].getId())
                {
                    actualMatches[i] = defragSegments[j];
                    committedMatches[i] = committedSegments[j];
                    continue segmentLoop;
                }
            }

            // A live array with no committed counterpart gets a fresh mirror and a null committed
            // match.
            actualMatches[i] = new SharedSegmentArray(server, id, this);
        }
    }

    private void copyActualData()
        throws IOException
    {
        // When the server does not request it, only committed data is carried into the new file.
        if (!server.copyActual)
            return;

        Counter spaceCounter = server.usage;
        new CopyBuffer();

        for (int i = 0; i < actualSegments.length; i++)
        {
            // Set before the modification check, so an unmodified array still counts as copied
            // once copyIndex moves past it.
            copyIndex = i;
            lastWritten = -1;

            SharedSegmentArray actualSegmentArray = actualSegments[i];
            // Unmodified arrays have nothing to add beyond the committed copy.
            if (!actualSegmentArray.isModified())
                continue;

            status = "Copying actual segment-array '" + actualSegmentArray.getId() + "' failed";
            copyActualSegments(actualSegmentArray, committedMatches[i], actualMatches[i]);
        }
    }

    public void defragment()
    {
        // The whole run holds the server's monitor; only server.wait in waitForPending releases it
        // for a while.
        synchronized(server)
        {
            // Allocated outside the try, so the buffer exists before any copy step runs.
            allocateBuffer();
            long start, phase;

            try
            {
                startDefrag();
                start = System.currentTimeMillis();

                loadCommittedSource();
                createCommittedCopies();
                copyCommitted();

                writeCommitPoint();
                // The phase timestamp divides the logged copy time into the committed and actual
                // parts.
                committing = false;
                phase = System.currentTimeMillis();

                snapshotActual();
                matchSegments();
                copyActualData();

                // Write and sync actual
                for (int i = 0; i < actualMatches.length; i++)
                    actualMatches[i].syncClusters(true, true);

                // Close defrag file
                defragFile.close();

                // Final sync of source file
                for (int i = 0; i < actualSegments.length; i++)
                    actualSegments[i].syncClusters(true, true);

            }
            catch (IOException ex)
            {
                // Mirror entries are flushed before the defrag file is deleted, using the most
                // advanced set of mirrors that exists.
                if (actualMatches != null)
                    DataServerFormat.flushEntries(actualMatches);
                else if (defragSegments != null)
                    DataServerFormat.flushEntries(defragSegments);

                String message = ex.getMessage();
                // The exception text is appended to the status of the step that failed.
                if (message != null)
                    status = status + " (" + message + ')';

                server.error("Defragger: " + status, null);
                abortDefrag();

                server.error("Defragger: Continuing with non defragmented source file!", null);
                // The source file was never closed on this path, so the server carries on with it.
                server.onDefragmenterClosed(true);
                return;
            }

            // Close source
            try
            {
                // The source is closed before the renames; each later failure path tries to get a
                // usable file open again.
                sourceFile.close();
            }
            catch(final IOException ex)
            {
                server.error("Defragger: Closing source file failed: " + ex.getMessage(), null);
                abortDefrag();
                server.onDefragmenterClosed(true);
                return;
            }

            // Swap the source file with the defragmented file, keeping a backup
            final File defragFileObject = defragFile.getFile();
            final File dataFileObject = sourceFile.getFile();
            // The backup keeps the source path with .defbak appended, and any stale backup is
            // removed first, ignoring the result.
            final File backupFileObject = new File(sourceFile.getFile().getAbsolutePath() + ".defbak");

            backupFileObject.delete();

            // If the source cannot be moved aside, it is reopened where it is and the defragmented
            // file is discarded.
            if(!dataFileObject.renameTo(backupFileObject))
            {
                server.error("Defragger: Renaming source file to backup file failed, continuing work with actual source file!", null);
                boolean reopened = tryReopen(sourceFile);
                if(!reopened)
                {
                    if(FileDataServer.logger.logFatal())
                    {
                        FileDataServer.logger.logFatal(
                            server,
                            "Defragger: Reopening Source File '"+dataFileObject+"' failed.\n"
                           +"The data-server will be closed - but no committed data is lost.",
                            null
                        );
                    }
                }
                else
                {
                   // The defragmented file is deleted only after the source has reopened; if
                   // reopening fails, it stays on disk.
                   if(!defragFileObject.delete())
                       server.error("Defragger: Could not delete obsolete defragmented file!", null);
                }

                // The reopen result is passed on, so the server knows whether it still has an open
                // file.
                server.onDefragmenterClosed(reopened);
                return;
            }

            // If the new file cannot take the source path, the backup is renamed back; if that
            // also fails, both files keep the committed data.
            if(!defragFileObject.renameTo(dataFileObject))
            {
                server.error("Defragger: Renaming defragmented file to source file failed, continuing work with backup file!", null);
                boolean restored = backupFileObject.renameTo(dataFileObject);
                if(!restored)
                {
                    if(FileDataServer.logger.logFatal())
                    {
                        FileDataServer.logger.logFatal(
                            server,
                            "Defragger: Renaming backup file to '"+dataFileObject+"' failed.\n"
                           +"The data-server will be closed - but backup file AND defragmented file still contain committed data.",
                            null
                        );
                    }
                }

                server.onDefragmenterClosed(restored);
                return;
            }

            // Reached only after both renames succeed; a failed delete is logged and the run
            // continues.
            if(!backupFileObject.delete())
                server.error("Defragger: Deleting backup file '" + backupFileObject + "'failed'", null);

            // Assign "actual" state to saved & actual
            for (int i = 0; i < actualSegments.length; i++)
            {
                // Each live array takes the saved location, location, modified flag and root
                // cluster of its mirror, so its block positions now refer to the new file.
                SharedSegmentArray actualSegmentArray = actualSegments[i];
                SharedSegmentArray matchingArray = actualMatches[i];

                actualSegmentArray.savedLocation = matchingArray.savedLocation;
                actualSegmentArray.location = matchingArray.location;
                actualSegmentArray.modified = matchingArray.modified;

                actualSegmentArray.rootCluster.copyFrom(matchingArray.rootCluster);
            }

            // Both the commit point and the prepared point become the one written by
            // writeCommitPoint.
            server.commitPoint = server.preparedPoint = commitPoint;
            server.usage.copyFrom(space);

            try
            {
                // Reopens the same path, which now holds the defragmented data.
                sourceFile.open();
            }
            catch(final IOException ex)
            {
                server.onDefragmenterClosed(false);
                return;
            }

            server.onDefragmenterClosed(true);

            // Adds committed and live segment counts; segments in both are counted twice.
            long totalSegments = 0;
            for (int i = 0; i < committedSegments.length; i++)
                totalSegments += committedSegments[i].segmentCount;

            for (int i = 0; i < actualSegments.length; i++)
                totalSegments += actualSegments[i].segmentCount;

            try
            {
                long finish = System.currentTimeMillis();
                String summary = "";
                // The summary is built only for runs longer than 500 ms, which also keeps the
                // throughput division away from zero. A 50 MB file in 2000 ms gives 26,214,400
                // bytes per second, printed as 25,600KB/sec.
                if (FileDataServer.logger.logInfo() && (finish-start) > 500)
                {
                    summary = new StringBuffer()
                        .append("\ncopy time (committed/actual) : ")
                        .append(formatDuration(phase-start))
                        .append('/')
                        .append(formatDuration(finish-phase))
                        .append("\nfile space used/total        : ")
                        .append(formatSize(space.getUsed()))
                        .append('/')
                        .append(formatSize(sourceFile.length()))
                        .append("\nthroughput                   : ")
                        .append(formatSize(1000L*sourceFile.length()/(finish-start)))
                        .append("/sec")
                        .append("\ninterrupts / notifications   : ")
                        .append(formatCount(interrupts))
                        .append('/')
                        .append(formatCount(notifications))
                        .append("\ncopy buffer size             : ")
                        .append(formatSize(bufferSize))
                        .append("\nIO read/write                : ")
                        .append(formatCount(ioReads))
                        .append('/')
                        .append(formatCount(ioWrites))
                        .append("\ntotal segments               : ")
                        .append(formatCount(totalSegments))
                        .append("")
                        .toString();
                }
                // sourceFile.length can throw; the catch below then drops the log line.
                server.info(new StringBuffer().append("Defragger: finished.").append(summary).toString());
            }
            catch (IOException e)
            { /**/ }
        }
    }

    /**
     * Returns false instead of throwing, so callers can report the outcome through
     * onDefragmenterClosed.
     */
    private static boolean tryReopen(CachedFile file)
    {
        try
        {
            file.open();
            return true;
        }
        catch(IOException ex)
        {
            return false;
        }
    }

    private SharedSegmentArray findMatch(SharedSegmentArray actualSegmentArray, int blockIndex)
    {
        // Notifications apply only to blocks already copied: those in arrays before copyIndex, or
        // blocks up to lastWritten in the current array. With copyIndex 2 and lastWritten 500,
        // block 400 of array 2 returns its mirror, block 600 returns null, and array 3 is not
        // searched. Uncopied blocks are picked up later in their current state.
        for (int i = 0; i <= copyIndex; i++)
            if (actualSegments[i] == actualSegmentArray)
                return (i < copyIndex || blockIndex <= lastWritten) ? actualMatches[i] : null;

        return null;
    }

    final void waitForPending()
        throws IOException
    {
        // Returns at once unless a notification has flagged pending.
        if (pending)
        {
            int retry = 0;
            while (true)
            {
                pending = false;
                interrupts++;
                try
                {
                    // Requires the server's monitor, which defragment holds; waiting releases it
                    // for up to 10 ms.
                    server.wait(10);
                }
                catch (InterruptedException e)
                { /**/ }

                // Raises a failure from relocateBlock on the defragmenting thread.
                if (asyncError != null)
                    throw asyncError;

                // Stops when no new notification arrived during the last wait, or after 10 waits,
                // about 100 ms in all.
                if ((++retry >= 10) || !pending)
                    break;

            }
        }
    }

    final void addSegment(SharedSegmentArray actualSegmentArray)
    {
        // Counted even when the notification is ignored.
        notifications++;

        if (actualSegments == null)
            return;

        // Ignored before snapshotActual. Afterwards the snapshot is refreshed, and an empty mirror
        // and a null committed match are appended at the end of actualMatches and committedMatches,
        // which keeps indices aligned only when the new array is also last in server.segmentArrays.
        actualSegments = server.segmentArrays;
        actualMatches = DataServerFormat.appendEntry(
            actualMatches,
            new SharedSegmentArray(server, actualSegmentArray.getId(), this)
        );
        // A null committed match gives idLimit 0 in copyActualSegments, so every block of the new
        // array is copied.
        committedMatches = DataServerFormat.appendEntry(committedMatches, null);
    }

    final void freeBlock(SharedSegmentArray actualSegmentArray, int blockIndex)
    {
        // Ignored when the block has not been copied yet, since copying will read its current
        // state.
        SharedSegmentArray matchingArray = findMatch(actualSegmentArray, blockIndex);
        if (matchingArray == null)
            return;

        notifications++;

        Cluster cluster = null;
        try
        {
            cluster = matchingArray.loadSecondLevelCluster(blockIndex);
            // The low byte of the block index selects the slot within the second-level cluster.
            cluster.allocate(blockIndex & 0xff);
        }
        finally
        {
            // The cluster is released in finally, whether or not allocate succeeds.
            SharedSegmentArray.releaseCluster(cluster);
        }
    }

    /**
     * Records a new length for an already-copied block in its mirror and releases its old extent
     * from the space counter.
     */
    final void updateBlock(SharedSegmentArray actualSegmentArray, int blockIndex, int length)
    {
        SharedSegmentArray matchingArray = findMatch(actualSegmentArray, blockIndex);
        if (matchingArray == null)
            return;

        notifications++;

        Cluster cluster = null;
        try
        {
            cluster = matchingArray.loadSecondLevelCluster(blockIndex);

            int dataIndex = blockIndex & 0xff;

            long position = cluster.getKey(dataIndex);
            int oldLength = cluster.getValue(dataIndex);

            // The slot receives the length as its key and -1 as its value; copyActualSegments
            // counts such negative values as zero.
            cluster.set(dataIndex, length, -1);
            // The old position and length leave the counter, and nothing is added.
            space.update(position, oldLength, 0);
        }
        finally
        {
            SharedSegmentArray.releaseCluster(cluster);
        }
    }

    /**
     * Copies a moved block's new extent straight into the defrag file, points the mirror slot at
     * it, and moves the space counter from the old length to the new one. This runs immediately
     * rather than through CopyBuffer.
     */
    final void relocateBlock(SharedSegmentArray actualSegmentArray, int blockIndex, Extent extent)
    {
        SharedSegmentArray matchingArray = findMatch(actualSegmentArray, blockIndex);
        if (matchingArray == null)
            return;

        notifications++;

        Cluster cluster = null;
        try
        {
            cluster = matchingArray.loadSecondLevelCluster(blockIndex);

            int dataIndex = blockIndex & 0xff;

            long oldPosition = cluster.getKey(dataIndex);
            int oldLength = cluster.getValue(dataIndex);
            int newLength = extent.length;

            // Copy data to the new location
            long newPosition = sourceFile.copyTo(extent.base, newLength, defragFile, buffer);

            // The slot and the counter change only after the copy succeeded.
            cluster.set(dataIndex, newPosition, newLength);
            space.update(newPosition, oldLength, newLength);
        }
        catch (IOException ioe)
        {
            // Stored instead of thrown, so that waitForPending can raise it on the defragmenting
            // thread.
            asyncError = ioe;
        }
        finally
        {
            SharedSegmentArray.releaseCluster(cluster);
        }
    }

    /**
     *  Enqueue the given defragger, starting the worker thread if required.
     */
    static void enqueue(Defragger defrag)
    {
        synchronized(queueLock)
        {
            // A single worker serves all servers; it is created on first use and again whenever
            // the previous one has exited.
            if(workerThread == null)
            {
                workerThread = new DefragThread();
                creatorThread = Thread.currentThread();
            }

            // Appends to the tail, so defraggers run in the order they were scheduled.
            if(queueHead == null)
            {
                queueTail = defrag;
                queueHead = defrag;
            }
            else
            {
                queueTail.nextInQueue = defrag;
                queueTail = defrag;
            }

            // Wakes the worker if it is waiting in dequeue.
            queueLock.notify();
        }
    }

    /**
     *  Requests the next requested defragger, waiting in intervals while the
     *  queue is empty.
     *
     *  @returns The next requested defragger, or <code>null</code> if the
     *           creating thread has terminated or the wait was interrupted.
     */
    static Defragger dequeue()
    {
        synchronized(queueLock)
        {
            // Wait while queue is empty
            while(queueHead == null)
            {
                try
                {
                    queueLock.wait(200);

                    // Keeps waiting while the creating thread is alive; when that thread has died
                    // and the queue is still empty, both references are cleared so the next
                    // enqueue starts a new worker.
                    if(queueHead != null || creatorThread.isAlive())
                        continue;

                    workerThread = null;
                    creatorThread = null;
                    return null;
                }
                catch(InterruptedException intEx)
                {
                    // An interrupt also ends the worker, with the same reset as the idle exit.
                    workerThread = null;
                    creatorThread = null;
                    return null;
                }
            }

            // Return queue head
            try
            {
                // The current head is returned, and the finally block advances the head and clears
                // the tail once the queue is empty.
                return queueHead;
            }
            finally
            {
                queueHead = queueHead.nextInQueue;
                if(queueHead == null)
                    queueTail = null;
            }
        }
    }

    /**
     *  Enqueue this defragger
     */
    final void schedule()
    {
        enqueue(this);
    }

    // DefragThread -----------------------------------

    /**
     *  Internal background worker thread.
     */
    static class DefragThread extends Thread
    {
        DefragThread()
        {
            // The thread starts itself from the constructor, so creating it in enqueue is enough
            // to begin work.
            super(com.britelin.util.Threads.getBritelinGroup(), "FileDataServer Defragmentation Thread");
            start();
        }

        public void run()
        {
            try
            {
                // Each defragger runs to completion before the next one is taken.
                while(!isInterrupted())
                {
                    Defragger defrag = Defragger.dequeue();
                    if(defrag == null)
                        return;

                    defrag.defragment();
                }
            }
            finally
            {
                synchronized(queueLock)
                {
                    // Cleared only if no newer worker has replaced this one since dequeue reset
                    // the field.
                    if(workerThread == this)
                        workerThread = null;
                }
            }
        }
    }

    // CopyBuffer -------------------------------------

    /**
     *  Internal buffer helper that batches block copies from the source file
     *  into the defragmented file.
     */
    class CopyBuffer
    {
        /**
         * Maximum number of entries per batch; reaching it forces a flush.
         */
        static final int MAX_ENTRIES = 16384;

        final byte[] buffer;
        final int capacity;

        /**
         * count is the number of entries in the batch, sortedCount the number of those holding
         * bytes, and usedBytes the bytes buffered. usedBytes stays 0 whenever sortedCount is 0.
         */
        int count, sortedCount, usedBytes;

        /**
         * Parallel arrays indexed by entry number; sortedOrder holds entry numbers ordered by
         * source position.
         */
        final int[] blockIndexes, blockLengths, bufferOffsets, sortedOrder;
        final long[] blockPositions;

        CopyBuffer()
        {
            // Uses the defragger's buffer, so its capacity is the bufferSize chosen by
            // allocateBuffer.
            buffer = Defragger.this.buffer;
            capacity = buffer.length;

            blockIndexes = new int[MAX_ENTRIES];
            blockLengths = new int[MAX_ENTRIES];
            bufferOffsets = new int[MAX_ENTRIES];
            blockPositions = new long[MAX_ENTRIES];
            sortedOrder = new int[MAX_ENTRIES];
        }

        /**
         *  Append the data specified by the specified parameter to the buffer
         *  and schedule the IO-writes.
         */
        private void writeEntry(SharedSegmentArray segmentArray, int blockIndex, long blockPosition, int blockLength)
            throws IOException
        {
            // Entries with zero or negative length take no buffer space and are not sorted; their
            // position and length are assigned unchanged at the next flush.
            if (blockLength > 0)
            {
                // The batch is flushed first, without waiting, when the new block would overflow
                // it.
                if (blockLength + usedBytes > capacity)
                    flushBuffer(segmentArray, false);

                // A block larger than the whole buffer is copied straight away and its slot
                // updated, bypassing the batch.
                if (blockLength > capacity)
                {
                    long newLocation = sourceFile.copyTo(blockPosition, blockLength, defragFile, buffer);

                    Cluster cluster = segmentArray.loadSecondLevelCluster(blockIndex);
                    cluster.set(blockIndex & 0xff, newLocation, blockLength);
                    SharedSegmentArray.secondLevelCache.unlock(cluster);

                    ioReads++;
                    ioWrites++;

                    return;
                }

                // Each block gets the next free range of the buffer, in arrival order.
                bufferOffsets[count] = usedBytes;
                usedBytes += blockLength;

                // Called before blockPositions[count] is written; it reads only earlier entries'
                // positions and stores count itself.
                insertSorted(blockPosition);
            }

            blockIndexes[count] = blockIndex;
            blockLengths[count] = blockLength;
            blockPositions[count] = blockPosition;
            count++;

            // A full entry table forces a flush that waits for pending notifications.
            if (count == MAX_ENTRIES)
                flushBuffer(segmentArray, true);
        }

        /**
         *  Insert the current entry index into <code>sortedOrder</code>,
         *  ordered by source position, using a binary search to identify its
         *  location.
         */
        final void insertSorted(long blockPosition)
        {
            // Source positions 100, 50 and 75 arriving as entries 0, 1 and 2 give sortedOrder [0],
            // then [1, 0], then [1, 2, 0].
            int lowIndex = 0;
            int highIndex = sortedCount - 1;

            // Search location
            if ((highIndex < 0) || (blockPosition > blockPositions[sortedOrder[highIndex]]))
            {
                // A position beyond the last sorted one is appended without searching.
                lowIndex = highIndex + 1;
            }
            else
            {
                while (lowIndex <= highIndex)
                {
                    int medIndex = (lowIndex + highIndex) >> 1;
                    long medPosition = blockPositions[sortedOrder[medIndex]];

                    if (medPosition < blockPosition)
                        lowIndex = medIndex + 1;
                    else if (medPosition > blockPosition)
                        highIndex = medIndex - 1;
                    else
                    {
                        // On an equal position the new entry is placed before the existing one.
                        lowIndex = medIndex;
                        break;
                    }
                }
            }

            // Create location
            if (lowIndex < sortedCount)
                System.arraycopy(sortedOrder, lowIndex, sortedOrder, lowIndex + 1, sortedCount - lowIndex);

            // Assign location
            sortedOrder[lowIndex] = count;
            sortedCount++;
        }

        /**
         *  Write the buffer to the <code>defragFile</code> and assign the new
         *  location to the specified <code>SharedSegmentArray</code>
         */
        private void flushBuffer(SharedSegmentArray segmentArray, boolean syncPending)
            throws IOException
        {
            // Check for empty buffer
            if (count == 0)
                return;

            // Fill buffer
            if (sortedCount > 0)
            {
                // Reads go in ascending source position, each into the buffer range assigned in
                // writeEntry.
                for (int i = 0; i < sortedCount; i++)
                {
                    int index = sortedOrder[i];
                    sourceFile.readFully(blockPositions[index], Defragger.this.buffer, bufferOffsets[index], blockLengths[index]);
                }

                ioReads += sortedCount;

                // The whole batch is written with one append, which returns the position it starts
                // at.
                long blockLocation = defragFile.append(Defragger.this.buffer, 0, usedBytes);

                ioWrites++;

                for (int i = 0; i < sortedCount; i++)
                {
                    int index = sortedOrder[i];
                    // New position is the append position plus the buffer offset: with an append
                    // at 10,000, offsets 0 and 4096 become 10,000 and 14,096.
                    blockPositions[index] = blockLocation + bufferOffsets[index];
                }

                usedBytes = 0;
                sortedCount = 0;
            }

            // Assign locations
            Cluster cluster = null;
            try
            {
                // Every entry is assigned, including empty ones, which keep their original
                // position and length.
                for (int i = 0; i < count; i++)
                {
                    int blockIndex = blockIndexes[i];
                    cluster = segmentArray.replaceCluster(blockIndex, cluster);
                    cluster.set(blockIndex & 0xff, blockPositions[i], blockLengths[i]);
                }
            }
            finally
            {
                SharedSegmentArray.releaseCluster(cluster);
            }

            // Marks how far this array is copied; findMatch forwards notifications up to this
            // block.
            lastWritten = blockIndexes[count - 1];

            // Reset buffer
            sortedCount = 0;
            // The batch is empty before the optional wait, so any notification handled during the
            // wait acts on the mirror, not on stale entries.
            count = 0;

            // await pending actual-notifications
            if (syncPending)
                Defragger.this.waitForPending();
        }
    }

    // DefragFailure ----------------------------------

    static class DefragFailure extends Exception { }

}
