package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.iot.greengrass.streammanager.common.Permission;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreClosedException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreDataCorruptedException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIOException;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.IndexEntry;
import com.amazonaws.iot.greengrass.streammanager.store.log.protocol.IndexEntryReaderWriter;
import com.amazonaws.iot.greengrass.streammanager.utils.Asserts;
import com.amazonaws.iot.greengrass.streammanager.utils.FileChannelCache;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Opens/creates index files for {@link com.amazonaws.iot.greengrass.streammanager.store.log.FileLogSegment}.
 */
final class Index implements Closeable {
    private static final Logger LOGGER = LogManager.getLogger();

    // Suffix of file names to distinguish between different file types within a segment directory
    public static final String INDEX_FILE_SUFFIX = ".index";

    // Size in bytes of a single entry in the index file
    private static final long INDEX_SIZE_BYTES = 20L;

    /**
     * Reads/writes entries in the index and exposes convenience methods to execute business logic
     * for validating/searching/appending indexes.
     */
    private final IndexEntryReaderWriter readerWriter;

    // Instrumentation fields
    // path of the index, to be used as identifier in logs/ metrics
    private final Path path;

    /**
     * Minimum 8 byte sequence number that can be read from any entry in the corresponding
     * {@link com.amazonaws.iot.greengrass.streammanager.store.log.FileLogSegment}.
     */
    private final long baseSeqNum;

    /**
     * Count of index entries in the index that are written to disk.
     *
     * Atomic since it is used by reader/writer thread both.
     * This value may be an underestimate by at most 1 since increment is performed after an entry is successfully
     * written to disk.
     *
     * It is better to have an underestimate than an overestimate of the entries since underestimates do not result in
     * any loss of functionality.
     */
    private final AtomicInteger entryCount;

    Index(final IndexEntryReaderWriter readerWriter,
          final Path path,
          final long baseSeqNum,
          final int entryCount) {
        this.readerWriter = readerWriter;
        this.path = path;
        this.baseSeqNum = baseSeqNum;
        this.entryCount = new AtomicInteger(entryCount);
    }

    /**
     * Reads the base sequence number from the file name. CREATE means a missing file starts out
     * empty, and READ plus WRITE lets the same channel serve lookups and appends.
     */
    static Index openOrCreate(final Path path) throws IOException {
        long baseSeqNum = Utils.extractBaseSeqNumFromPath(path);
        FileChannelCache fc = FileChannelCache.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.READ);
        // Runs after the open, so the file surely exists when its permissions are set.
        Permission.conditionalSetPosixPermissions(path, Permission.OWNER_READ_WRITE);
        IndexEntryReaderWriter readerWriter = new IndexEntryReaderWriter(fc);
        // NOTE: fc.size() provides an atomic view of file size. This atomic view might btw
        // an under-estimate, i.e. a partial entry may have been partially written but we do not
        // parse that.
        return new Index(readerWriter, path, baseSeqNum, (int) (fc.size() / INDEX_SIZE_BYTES));
    }

    /**
     * Remove any corrupt indexes at the end of the file and truncate the file accordingly
     * and return the last valid index. Truncate means drop all indices after a certain index.
     *
     * If there are integrity errors in the end of the file, then remove all the entries after that,
     * and log a warning here.
     *
     * @return the last valid entry, or empty if the index is empty or had to be cleared.
     */
    public static Optional<IndexEntry> repairAndGetLastIndex(final Index index) throws StoreException {
        // For Integrity errors, the Index is assumed to be corrupt and unusable. We will
        // try to truncate the file to a point from where we can recover.
        try {
            // Any trailing bytes that do not form a full, readable entry are truncated here, so
            // entryCount matches the file afterwards.
            return index.removeLastEntriesIfCorruptedAndReturnLastEntry();

        // No recovery possible from IO errors
        } catch (StoreIOException | StoreClosedException e) {
            // This catch sits before the general StoreException catch, so these errors are
            // rethrown and never lead to clear().
            throw e;

        } catch (StoreException e) {
            LOGGER.error("Error while trying to remove last corrupt entries in the index. Clearing the index now.", e);
            // If there was some other error in repairing the index file, clear the whole index so that we can recover.
            index.clear();
            return Optional.empty();
        }
    }

    /**
     * Remove any corrupt indices stored in the end of the index file by truncating the file to the last valid entry.
     * If there are no valid entries, then truncate the file to the beginning.
     * Returns the last valid entry, if it exists.
     *
     * @throws StoreException if reading the index fails for a reason other than corruption or truncate is not
     *                        successful
     */
    private Optional<IndexEntry> removeLastEntriesIfCorruptedAndReturnLastEntry() throws StoreException {
        long indexFileSize = readerWriter.size();
        if (indexFileSize == 0) {
            return Optional.empty();
        }
        // Let the Index handle partial entry errors instead of throwing an Exception.
        // The start of the last entry is the last full INDEX_SIZE_BYTES interval in the file. If the partial check is
        // not precise, wrong things may happen!
        long partialEntrySize = indexFileSize % INDEX_SIZE_BYTES;
        if (partialEntrySize != 0) {
            LOGGER.warn("Partial index entry found at the end of the file {}", path);
        }
        // A file shorter than one entry (say 15 bytes) gives -20 here. The loop is then skipped
        // and the file is truncated to 0.
        long startOfLastValidEntry = indexFileSize - INDEX_SIZE_BYTES - partialEntrySize;

        // Go backwards from the last index entry to find the last valid index.
        // If the index is corrupt, then drop the corrupted entry (i.e update the start of last valid entry),
        // and loop again to find the last valid index.
        Optional<IndexEntry> lastEntry = Optional.empty();
        while (startOfLastValidEntry >= 0) {
            try {
                lastEntry = Optional.of(readerWriter.read(startOfLastValidEntry));
                break;
            } catch (StoreDataCorruptedException e) {
                LOGGER.warn("Corrupt index entry at index {} of file {}. Dropping the index.", startOfLastValidEntry,
                        path, e);
                // Each corrupt entry moves the candidate back 20 bytes. Entries after it are
                // dropped even if they would read cleanly.
                startOfLastValidEntry -= INDEX_SIZE_BYTES;
            }
        }

        // If every entry was corrupt the file goes to 0 bytes. Otherwise it ends just after the
        // last readable entry.
        long newIndexFileSize = startOfLastValidEntry < 0 ? 0 : startOfLastValidEntry + INDEX_SIZE_BYTES;
        if (newIndexFileSize != indexFileSize) {
            LOGGER.warn("Corrupt entries found in index {}. Truncating from length {} to {}",
                    path, indexFileSize, newIndexFileSize);
            truncateIndexAtLength(newIndexFileSize);
        }
        return lastEntry;
    }

    /**
     * Serialised so appends land in order. The count grows only after the write returns, so a
     * failed write is never counted.
     */
    synchronized void appendIndexEntry(IndexEntry entry) throws StoreException {
        readerWriter.write(entry);
        entryCount.incrementAndGet();
    }

    /**
     * Locates and returns the IndexEntry corresponding to a sequence number.
     * If the index does not contain the entry corresponding to a sequence number, the previous entry is returned.
     *
     * Since the index is allowed to be an underestimate ({@link #entryCount}),
     * we may not always return the result in this method but we try our best to.
     * In other words, an exception is not thrown even if we are not able to lookup an entry but we will log
     * a warning message.
     *
     * This method does not acquire the lock since on returning lookup(seqNumB), we are sure that it has written
     * ( tombstone(seqNumA), ..., tombstone (seqNumB) ) to the disk.
     *
     * @param seqNum for which we want to get the index
     * @return IndexEntry object
     */
    IndexEntry lookup(final long seqNum) {
        Asserts.assertThis(entryCount.get() > 0); // Never call this on empty index
        // The offset from baseSeqNum must fit in an int. Example: baseSeqNum 1000 and seqNum 1005
        // give relSeqNum 5.
        Asserts.assertThis(seqNum - baseSeqNum < Integer.MAX_VALUE);
        int start = 0;
        int end = entryCount.get() - 1;
        int relSeqNum = (int) (seqNum - baseSeqNum);
        // The last entry where entry.relSeqNum approaches relSeqNum
        IndexEntry lastAcceptableEntry = new IndexEntry(0, 0);
        while (start <= end) {
            int mid = start + (end - start) / 2;
            IndexEntry entry = null;
            try {
                // mid is promoted to long before the multiply, so entry 3 is read at byte 60
                // without int overflow.
                entry = readerWriter.read(mid * INDEX_SIZE_BYTES);
            } catch (StoreDataCorruptedException e) {
                // Corrupted entry: narrow the search by moving the start forward.
                if (start < end) {
                    // Skips the corrupt slot and retries; mid is recomputed from the new start.
                    start++;
                    continue;
                }
            } catch (StoreException e) {
                LOGGER.warn("Exception while looking up sequence number {} in {}.", seqNum, path, e);
                return lastAcceptableEntry;
            }
            // When start == end and the slot is corrupt, entry stays null. The else branch then
            // ends the search.
            if (entry != null && entry.getRelSeqNum() == relSeqNum) {
                return entry;
            } else if (entry != null && entry.getRelSeqNum() < relSeqNum) {
                // Entries below the target become the best floor so far; the search continues to
                // the right.
                start = mid + 1;
                // If the current entry is not corrupt, then we should check if it is an appropriate lower bound
                lastAcceptableEntry = entry;
            } else {
                end = mid - 1;
            }
        }
        return lastAcceptableEntry;
    }

    @Override
    public void close() throws IOException {
        readerWriter.close();
    }

    /**
     * Get current last entry of the index, corrupted or not.
     * Since the segment is the only active writer, if the last index is corrupted, it is a fatal error
     * @return Optional of the last IndexEntry of this index
     */
    Optional<IndexEntry> getLastEntry() throws StoreException {
        if (entryCount.get() == 0) {
            return Optional.empty();
        }
        // Uses the lower-bound count, so an entry whose increment has not happened yet is not
        // returned.
        return getIndexEntryAtPosition(entryCount.get() - 1);
    }


    /**
     * Return an IndexEntry with position pos in the index
     * @param pos position of entry to be read
     * @return the entry at that position, empty if the position is -ve or beyond the entry count
     */
    public Optional<IndexEntry> getIndexEntryAtPosition(int pos) throws StoreException {
        // Positions at or past the counted entries are empty, even if their bytes already exist on
        // disk.
        if (pos < 0 || pos >= entryCount.get()) {
            return Optional.empty();
        }
        return Optional.of(readerWriter.read(pos * INDEX_SIZE_BYTES));
    }

    long getBaseSeqNum() {
        return baseSeqNum;
    }

    int getEntryCountLowerBound() {
        return entryCount.get();
    }

    long getChannelSize() {
        return readerWriter.size();
    }

    /**
     * Delete index file.
     *
     * Any callers must ensure that delete() is last method to be invoked.
     *
     * @return true if deletion was successful, false otherwise
     */
    public boolean delete() throws StoreIOException {
        try {
            // The channel is closed before the file is removed, so the index is unusable after
            // this call.
            close();
        } catch (IOException e) {
            throw new StoreIOException(e);
        }

        // A file that is already gone counts as deleted.
        if (!path.toFile().exists()) {
            return true;
        }
        return path.toFile().delete();
    }

    /**
     * Check if index is empty.
     *
     * @return true if index is empty else false.
     */
    boolean isEmpty() {
        return entryCount.get() == 0;
    }

    /**
     * Truncates index at certain position.
     *
     * This is the best effort method. We don't guarantee full truncation,
     * this depends on logic at the places where this is called from.
     *
     * @param indexesToKeep number of indexes to keep
     * @throws StoreIOException if it is not able to open the file or truncate is not successful
     */
    public void truncate(final int indexesToKeep) throws StoreException {
        int count = entryCount.get();
        // Negative counts and counts at or above the current count leave the file unchanged.
        if (indexesToKeep < 0 || indexesToKeep >= count) {
            // nothing to drop
            return;
        }
        // Widened to long before multiplying; keeping 3 entries truncates to 60 bytes.
        truncateIndexAtLength(indexesToKeep * INDEX_SIZE_BYTES);
    }

    /**
     * Truncate entries upto newIndexFileSize from index file.
     * @param newIndexFileSize the final size the index file
     * @throws StoreIOException if it is not able to open the file or truncate is not successful
     */
    private void truncateIndexAtLength(final long newIndexFileSize) throws StoreException {
        readerWriter.truncate(newIndexFileSize);

        // Set only after the truncate succeeds. Callers pass multiples of 20, so the division is
        // exact.
        entryCount.set((int) (newIndexFileSize / INDEX_SIZE_BYTES));
    }

    /**
     * Deletes all indices.
     *
     * @throws StoreIOException if it is not able to open the file or truncate is not successful
     */
    void clear() throws StoreException {
        truncateIndexAtLength(0);
    }
}
