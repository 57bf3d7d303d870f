/*
 * Appends fixed-size 20-byte index entries to a file and reads them back from byte offsets. The
 * write offset starts at the file's current size, so new entries go after existing ones. The
 * offset moves forward by the bytes each write reports and is reset by truncate. Index writes are
 * never forced to disk.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log.protocol;

import com.amazonaws.iot.greengrass.streammanager.store.exceptions.StoreException;
import com.amazonaws.iot.greengrass.streammanager.utils.FileChannelCache;

import java.io.Closeable;
import java.nio.ByteBuffer;

public class IndexEntryReaderWriter implements Closeable {
    private final ChannelReaderWriter channelReaderWriter;
    /**
     * Reused by every write, which refills it through fillBuffer.
     */
    private final ByteBuffer indexEntryWriteBuf;
    private long writePosition;

    public IndexEntryReaderWriter(FileChannelCache channelCache) {
        channelReaderWriter = new ChannelReaderWriter(channelCache);
        writePosition = channelCache.size();
        // An index entry occupies 20 bytes
        indexEntryWriteBuf = ByteBuffer.allocate(20);
    }

    public IndexEntry read(long pos) throws StoreException {
        // A fresh buffer per read keeps reads from touching the shared write buffer.
        ByteBuffer indexEntryReadBuf = ByteBuffer.allocate(20);
        channelReaderWriter.read(pos, indexEntryReadBuf);
        return IndexEntry.fromByteBuffer(indexEntryReadBuf);
    }

    public int write(IndexEntry entry) throws StoreException {
        ByteBuffer buf = entry.fillBuffer(indexEntryWriteBuf);
        int written = channelReaderWriter.write(false, writePosition, buf);
        writePosition += written;
        return written;
    }

    long getWritePosition() {
        return writePosition;
    }

    @Override
    public void close() {
        channelReaderWriter.close();
    }

    public long size() {
        return channelReaderWriter.size();
    }

    public void truncate(long size) throws StoreException {
        channelReaderWriter.truncate(size);
        // Keeps the next append at the new end. For example, after truncate(40) the next entry
        // occupies bytes 40 to 59.
        writePosition = size;
    }
}
