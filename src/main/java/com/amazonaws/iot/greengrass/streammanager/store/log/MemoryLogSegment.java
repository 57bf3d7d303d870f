/*
 * Keeps one log segment in a ByteBuffer rather than a file, with each entry stored as an 8-byte
 * epoch-millisecond ingest time followed by the payload. Append writes each entry at the current
 * byte count, records the sequence number's offset and payload length in a map, then advances the
 * counters. Read looks up sequence numbers from the requested one onward in that map and decodes
 * entries until it has n messages or hits the optional byte cap. Delete hands the buffer back to
 * LogSegmentFactory for reuse, while close does nothing.
 */
package com.amazonaws.iot.greengrass.streammanager.store.log;

import com.amazonaws.greengrass.streammanager.model.Message;
import com.amazonaws.iot.greengrass.streammanager.store.ReadMessagesResult;
import com.amazonaws.iot.greengrass.streammanager.store.exceptions.InvalidStreamPositionException;
import com.amazonaws.iot.greengrass.streammanager.utils.Time;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import lombok.Data;

public class MemoryLogSegment implements LogSegment {

    public static final int HEADER_LENGTH_BYTES = 8;

    private final long baseSeqNum;
    private final AtomicInteger totalBytes = new AtomicInteger(0);
    /**
     * Next number to assign; valid sequence numbers are baseSeqNum up to nextSeqNum minus one.
     */
    private final AtomicLong nextSeqNum;
    private final AtomicReference<Instant> lastMessageTime = new AtomicReference<>(Instant.EPOCH);
    private final String messageStreamLogName;
    /**
     * Maps a sequence number to the offset of its header and the payload length, which excludes
     * the 8 header bytes.
     */
    private final Map<Long, MemoryIndex> messageIndex = new HashMap<>();
    private final ByteBuffer byteBuffer;

    MemoryLogSegment(String streamName, long baseSeqNum, ByteBuffer byteBuffer) {
        this.messageStreamLogName = streamName;
        this.baseSeqNum = baseSeqNum;
        this.nextSeqNum = new AtomicLong(baseSeqNum);
        // The duplicate shares content but has its own position and limit, and clear sets position
        // 0 and limit to capacity without erasing old bytes.
        this.byteBuffer = byteBuffer.duplicate();
        this.byteBuffer.clear();
    }

    @Override
    public void close() {

    }

    @Override
    public boolean delete() {
        // The buffer becomes available for reuse by another segment, so this segment must not be
        // read or appended to after delete.
        LogSegmentFactory.recycleByteBuffer(byteBuffer);
        return true;
    }

    @Override
    public ReadMessagesResult read(long desiredSeqNum, int n, @Nullable Integer maxMessageSizeBytes) {
        // check if the seqNum is in range
        if (desiredSeqNum < baseSeqNum || desiredSeqNum >= nextSeqNum.get()) {
            return ReadMessagesResult.builder()
                    .lastError(new InvalidStreamPositionException("the seqNum is out of bounds"))
                    .build();
        }

        List<Message> messages = new ArrayList<>();
        // A read-only view with its own position, so reading never moves the shared buffer's
        // position.
        ByteBuffer readBuffer = byteBuffer.asReadOnlyBuffer();

        int totalMessageBytes = 0;
        while (n > 0 && desiredSeqNum < nextSeqNum.get()) {
            if (messageIndex.containsKey(desiredSeqNum)) {
                MemoryIndex foundMessageIndex = messageIndex.get(desiredSeqNum);
                // The cap counts payload bytes only; with a cap of 100 and messages of 60 and 50
                // bytes, the first is read and the second stops the loop at 110, and a single
                // first message over the cap yields an empty list.
                if (maxMessageSizeBytes != null && totalMessageBytes + foundMessageIndex.getLength() > maxMessageSizeBytes) {
                    break;
                }

                byte[] dst = new byte[foundMessageIndex.getLength()];
                readBuffer.position(foundMessageIndex.getIndex());

                long ingestTime = readBuffer.getLong();
                readBuffer.get(dst);
                messages.add(new Message(messageStreamLogName, desiredSeqNum, ingestTime, dst));
                n -= 1;
                totalMessageBytes += foundMessageIndex.getLength();
            }

            desiredSeqNum += 1;
        }

        return ReadMessagesResult.builder().messages(messages).build();
    }

    @Override
    public long append(byte[] data) {
        // getAndIncrement reserves the number first, so the first append returns baseSeqNum.
        long seqNum = nextSeqNum.getAndIncrement();

        Instant timestamp = Time.currentInstant();
        // each entry is the ingest time header followed by the message bytes
        int index = totalBytes.get();
        ByteBuffer writeBuffer = byteBuffer.duplicate();
        writeBuffer.position(index);
        writeBuffer.putLong(timestamp.toEpochMilli());
        writeBuffer.put(data);
        messageIndex.put(seqNum, new MemoryIndex(index, data.length));

        lastMessageTime.set(timestamp);
        // add the message size + header to the total bytes
        totalBytes.addAndGet(HEADER_LENGTH_BYTES + data.length);

        return seqNum;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes.get();
    }

    @Override
    public long getBaseSeqNum() {
        return baseSeqNum;
    }

    @Override
    public long getNextSeqNum() {
        return nextSeqNum.get();
    }

    @Override
    public Instant getLastMessageTime() {
        return lastMessageTime.get();
    }

    @Override
    public boolean deleteImmediately() {
        return true;
    }

    @Data
    private static class MemoryIndex {
        private final int index;
        private final int length;
    }
}
