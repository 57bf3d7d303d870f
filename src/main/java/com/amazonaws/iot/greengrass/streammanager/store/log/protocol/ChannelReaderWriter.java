/*
 * Gives the log and index readers one place to do positioned I/O on a file channel taken from a
 * FileChannelCache: writing at a given offset, reading into a buffer, truncating and bulk
 * transfer. Positioned reads and writes on a FileChannel do not move the channel's own position,
 * so callers keep their own offsets. Each operation turns a ClosedChannelException into
 * StoreClosedException and any other IOException into StoreIOException.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreClosedException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIOException;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreIncompleteReadException;
import com.amazonaws.iot.greengrass.streammanager.utils.FileChannelCache;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;

class ChannelReaderWriter implements Closeable {
    private final FileChannelCache channelCache;

    ChannelReaderWriter(FileChannelCache channelCache) {
        this.channelCache = channelCache;
    }

    /**
     * Writes the buffers one after another from writePosition and returns the total bytes written
     * across all of them. For example, a 32-byte header buffer followed by a 100-byte payload
     * buffer returns 132, with the payload starting at writePosition + 32.
     */
    int write(boolean forceWrite, long writePosition, ByteBuffer... buffers) throws StoreException {
        int written = 0;
        try {
            for (ByteBuffer buffer : buffers) {
                int singleBufferWrittenBytes = 0;
                // A single channel write may be partial, so keep writing until the whole buffer is out
                while (singleBufferWrittenBytes < buffer.array().length) {
                    int justWritten = channelCache.get().write(buffer, writePosition);
                    singleBufferWrittenBytes += justWritten;
                    writePosition += justWritten;
                    written += justWritten;
                }
            }
            // Runs once, after every buffer is written; force(false) syncs file content but need
            // not sync file metadata.
            if (forceWrite) {
                channelCache.get().force(false);
            }
            return written;
        } catch (ClosedChannelException e) {
            throw new StoreClosedException(e);
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * Makes one read call and requires it to fill dst's whole backing array. A short read, or -1
     * at end of file, raises StoreIncompleteReadException instead of returning partial data.
     */
    void read(long readPosition, ByteBuffer dst) throws StoreException {
        dst.clear();
        try {
            int readCount = channelCache.get().read(dst, readPosition);
            if (readCount < dst.array().length) {
                throw new StoreIncompleteReadException(dst.array().length, readCount);
            }
            // Flip so the caller can parse dst from position 0 up to the bytes read.
            dst.flip();
        } catch (ClosedChannelException e) {
            throw new StoreClosedException(e);
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * Answered by the cache, not the channel, so it declares no StoreException.
     */
    long size() {
        return channelCache.size();
    }

    @Override
    public void close() {
        channelCache.close();
    }

    public void truncate(long size) throws StoreException {
        try {
            channelCache.get().truncate(size);
        } catch (ClosedChannelException e) {
            throw new StoreClosedException(e);
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }

    /**
     * Copies length bytes starting at offset indexToCopyFrom of this file into outFileChannel.
     */
    public void transferTo(FileChannel outFileChannel, long indexToCopyFrom, long length) throws StoreException {
        try {
            channelCache.get().transferTo(indexToCopyFrom, length, outFileChannel);
        } catch (ClosedChannelException e) {
            throw new StoreClosedException(e);
        } catch (IOException e) {
            throw new StoreIOException(e);
        }
    }
}
