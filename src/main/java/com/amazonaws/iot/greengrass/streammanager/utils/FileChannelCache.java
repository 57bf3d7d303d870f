/*
 * Wraps a file's FileChannel so that the channel can be closed while idle and reopened on demand
 * by get, keeping the process's count of open channels near one shared bound. Every instance is
 * tracked in one static access-ordered map under one lock. open and get mark an instance used,
 * which moves it to the end of the map and then sweeps from the least recently used end, closing
 * channels that expired or that put the pool over its bound. initialize sets the limits that later
 * sweeps read; close takes an instance out of the pool for good.
 */
package com.amazonaws.iot.greengrass.streammanager.utils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A file whose channel is opened on demand and may be closed while idle, so that the process
 * keeps at most about maxOpenFiles channels open. All instances share one pool, least recently
 * used first. A channel is closed when it was unused for the file open duration, or when the pool
 * is over its bound and the channel was unused for at least 10 seconds, so a channel that a
 * caller has just taken is not closed under it. The bound is therefore soft.
 */
public final class FileChannelCache implements Closeable {
    private static final Logger LOGGER = LogManager.getLogger();

    public static final Duration DEFAULT_FILE_OPEN_DURATION = Duration.ofMinutes(5);
    // Same default as Config.StoreConfig.DEFAULT_MAX_OPEN_FILES, for a pool that was never initialized.
    private static final int DEFAULT_MAX_OPEN_FILES = 200;
    // A channel used this recently may still be in a caller's hands.
    private static final long IN_USE_GRACE_NANOS = Duration.ofSeconds(10).toNanos();

    // Guards every field below and those of each instance. Access order: least recently used first.
    private static final LinkedHashMap<FileChannelCache, Boolean> OPEN_CHANNELS =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Both limits are read only by markUsed under the OPEN_CHANNELS lock, and initialize writes
     * them under that lock, so a sweep always sees a matching pair.
     */
    private static long fileOpenDurationNanos = DEFAULT_FILE_OPEN_DURATION.toNanos();
    private static int maxOpenFiles = DEFAULT_MAX_OPEN_FILES;

    private final Path path;
    // The options of open() without those that create or truncate, so a reopen never recreates
    // a deleted file or empties one.
    private final OpenOption[] reopenOptions;
    /**
     * Null before the first open and after a sweep or close; get reopens it when null or found
     * closed.
     */
    private FileChannel channel;
    /**
     * A System.nanoTime reading, meaningful only as a difference from another such reading.
     */
    private long lastUsedNanos;
    /**
     * Set only by close; afterwards get throws before markUsed, so the instance never re-enters
     * the pool.
     */
    private boolean closed;

    private FileChannelCache(final Path path, final OpenOption[] reopenOptions) {
        this.path = path;
        this.reopenOptions = reopenOptions;
    }

    /**
     * Sets the limits of the pool shared by all files.
     *
     * @param fileOpenDuration how long an unused channel stays open
     * @param maxOpenFiles     the number of open channels above which idle ones are closed
     */
    public static void initialize(final Duration fileOpenDuration, final int maxOpenFiles) {
        synchronized (OPEN_CHANNELS) {
            FileChannelCache.fileOpenDurationNanos = fileOpenDuration.toNanos();
            FileChannelCache.maxOpenFiles = maxOpenFiles;
        }
        LOGGER.info("File channels are kept open for {} while unused, and up to {} files",
                fileOpenDuration, maxOpenFiles);
    }

    /**
     * Opens the file at once, so that it exists (with CREATE) when this returns.
     *
     * @param path    the file
     * @param options options of the first open
     * @return the cached file
     * @throws IOException if the file cannot be opened
     */
    public static FileChannelCache open(final Path path, final OpenOption... options) throws IOException {
        // Example: {CREATE, WRITE, READ} keeps {WRITE, READ}, so a reopen after the file was
        // deleted fails with NoSuchFileException instead of making an empty file; the set also
        // drops duplicates.
        final Set<OpenOption> kept = Arrays.stream(options)
                .filter(o -> o != StandardOpenOption.CREATE && o != StandardOpenOption.CREATE_NEW
                        && o != StandardOpenOption.TRUNCATE_EXISTING)
                .collect(Collectors.toSet());
        final FileChannelCache cache = new FileChannelCache(path, kept.toArray(new OpenOption[0]));
        synchronized (OPEN_CHANNELS) {
            // The first open uses all the caller's options, so CREATE or TRUNCATE_EXISTING act
            // only here; if it throws, markUsed never runs and the instance is not pooled.
            cache.channel = FileChannel.open(path, options);
            cache.markUsed();
        }
        return cache;
    }

    /**
     * The channel of this file, reopened if it was closed while idle.
     *
     * @return an open channel
     * @throws ClosedChannelException if {@link #close()} was called
     * @throws IOException            if the file cannot be reopened
     */
    public FileChannel get() throws IOException {
        // Check, reopen and mark run under the shared lock, so a concurrent sweep cannot close the
        // channel before it is returned; after that only the 10-second grace keeps it open.
        synchronized (OPEN_CHANNELS) {
            if (closed) {
                throw new ClosedChannelException();
            }
            // Also covers a channel closed by an interrupted thread.
            if (channel == null || !channel.isOpen()) {
                // A file removed since the first open makes this throw, as the reopen options hold
                // no CREATE.
                channel = FileChannel.open(path, reopenOptions);
            }
            markUsed();
            return channel;
        }
    }

    /**
     * The size of the file on disk, 0 if it does not exist.
     */
    public long size() {
        // Asks the file system instead of the channel, so it neither reopens the channel nor
        // counts as a use.
        return path.toFile().length();
    }

    /**
     * Closes the channel for good: later calls to {@link #get()} throw ClosedChannelException.
     */
    @Override
    public void close() {
        synchronized (OPEN_CHANNELS) {
            // Set under the lock before the channel closes: a concurrent get either ran first and
            // holds a channel that now closes, or runs after and throws.
            closed = true;
            OPEN_CHANNELS.remove(this);
            closeChannel();
        }
    }

    // Must hold the OPEN_CHANNELS lock.
    private void markUsed() {
        // This time also serves as "now" for the sweep below: each entry's idle time is this value
        // minus its own last use.
        lastUsedNanos = System.nanoTime();
        // put on an access-ordered map moves an existing key to the end, so this instance is last
        // and the map runs from least to most recently used.
        OPEN_CHANNELS.put(this, Boolean.TRUE);
        final Iterator<FileChannelCache> it = OPEN_CHANNELS.keySet().iterator();
        while (it.hasNext()) {
            final FileChannelCache oldest = it.next();
            // Example with maxOpenFiles 2 and the 5-minute default: entries last used 20 s, 5 s
            // and 0 s ago give size 3 > 2; the first, idle 20 s, is closed, the size drops to 2,
            // and the loop stops at the next.
            final long idleNanos = lastUsedNanos - oldest.lastUsedNanos;
            final boolean expired = idleNanos > fileOpenDurationNanos;
            // Recomputed on every pass after removals, so only enough idle entries close to get
            // back to the bound; entries used within the grace never close for the bound, which
            // lets the pool exceed it.
            final boolean overBound = OPEN_CHANNELS.size() > maxOpenFiles && idleNanos > IN_USE_GRACE_NANOS;
            if (!expired && !overBound) {
                // Entries are in order of last use, so every later one is more recent.
                break;
            }
            // Removing through the iterator keeps the iteration valid; the instance stays usable,
            // and its next get reopens the channel and puts it back.
            it.remove();
            oldest.closeChannel();
        }
    }

    private void closeChannel() {
        // Null once a sweep or close has run, so a second call does nothing.
        if (channel == null) {
            return;
        }
        try {
            channel.close();
        } catch (IOException e) {
            // A failed close is only logged; the reference is still dropped below, so the next get
            // opens a new channel.
            LOGGER.warn("Unable to close the file channel of {}", path, e);
        }
        channel = null;
    }
}
