package org.velriren.ee.agent.core.analyzers.entity.parser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lib.org.slf4j.Logger;

import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * InputStream implementation that stores a snapshot of the data read from the underlying stream.
 *
 */
class CapturingInputStream extends InputStream implements CaptureSource {

    static final Logger LOGGER = VulnerabilityType.XXE.getLogger();

    private final InputStream stream;

    private final ByteArrayOutputStream captured;

    private boolean capturing;

    /**
     * Constructs a new {@link CapturingInputStream} that wraps another stream and keeps a snapshot of the data that has been read from it.
     *
     * @param stream the stream to wrap
     */
    public CapturingInputStream(InputStream stream) {
        super();

        this.stream = stream;
        this.captured = new ByteArrayOutputStream();
        this.capturing = true;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public boolean equals(Object obj) {
        return stream.equals(obj);
    }

    @Override
    public int hashCode() {
        return stream.hashCode();
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // As in the reader, a partial read copies only the part that still fits under LIMIT.
        int numBytes = stream.read(b);

        if (numBytes != -1 && capturing && !isLimitReached()) {

            // only copy as much as fits
            captured.write(b, 0, Math.min(remainingCapacity(), numBytes));
        }

        return numBytes;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int numBytes = stream.read(b, off, len);

        if (numBytes != -1 && capturing && !isLimitReached()) {

            // only copy as much as fits
            captured.write(b, off, Math.min(remainingCapacity(), numBytes));
        }

        return numBytes;
    }

    @Override
    public int read() throws IOException {
        int result = stream.read();

        if (result != -1 && capturing && !isLimitReached()) {
            captured.write(result);
        }

        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        // Bytes read again after a reset are captured again.
        stream.reset();

    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes are never captured.
        long skipped = stream.skip(n);

        return skipped;
    }

    private int remainingCapacity() {
        return LIMIT - captured.size();
    }

    private boolean isLimitReached() {
        return captured.size() >= LIMIT;
    }

    private void stopCapture() {
        this.capturing = false;
    }

    /**
     * @return the captured contents of the stream.
     */
    @Override
    public String getCaptured() {
        stopCapture();

        // The bytes are decoded with the platform default charset, whatever the document's
        // declared encoding.
        final String result = new String(captured.toByteArray());
        if (isLimitReached()) {
            LOGGER.warn("Long DOCTYPE or no DOCTYPE finished event -- may not have detected XXE attacks");
        }

        return result;
    }

}
