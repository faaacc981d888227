/*
 * Pairs a message payload with a 16-byte id: the first 8 bytes hold the class-load time in
 * milliseconds and the last 8 a counter shared by the whole class, so ids made after the same
 * class load differ only in the counter part.
 */
package org.velriren.ee.agent.core.messaging;

import java.io.File;
import java.nio.ByteBuffer;

class MessageId {
    private static final byte[] startBytes;
    private static long counter = 0;

    static {
        startBytes = ByteBuffer.allocate(Long.BYTES).putLong(System.currentTimeMillis()).array();
    }

    final byte[] id;
    final byte[] payload;
    File file;

    public MessageId(byte[] payload) {
        this(generateId(), payload);
    }

    MessageId(byte[] id, byte[] payload) {
        this.id = id;
        this.payload = payload;
    }

    public long asLong() {
        // Folds bytes big-endian; with a 16-byte generated id the first 8 bytes are shifted out,
        // so the result is the counter value (counter 3 gives 3).
        long l = 0;
        for (int i = 0; i < id.length; i++) {
            l = (l << 8) + (id[i] & 0xff);
        }
        return l;
    }

    /**
     * Synchronized so concurrent generateId calls never share a value; the first value is 1.
     */
    static synchronized long nextCounter() {
        return ++counter;
    }

    /**
     * Builds an id from the class load time followed by the next counter value.
     */
    static byte[] generateId() {
        byte[] bs = new byte[Long.BYTES * 2];
        for (int i = 0; i < Long.BYTES; i++) {
            bs[i] = startBytes[i];
        }
        byte[] counterBytes = ByteBuffer.allocate(Long.BYTES).putLong(nextCounter()).array();
        for (int i = 0; i < Long.BYTES; i++) {
            bs[i + Long.BYTES] = counterBytes[i];
        }
        return bs;
    }

    void setFile(File file) {
        this.file = file;
    }
}
