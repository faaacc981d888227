/*
 * Wraps a Reader so that the characters a parser pulls through it are copied into an in-memory
 * buffer, up to CaptureSource.LIMIT (2048) characters. Each read overload calls the wrapped reader
 * first, then records only the characters it actually returned, trimmed to the space left. The
 * other Reader methods just forward. Calling getCaptured ends capturing for good and returns the
 * buffer as a String, so later reads pass through unrecorded.
 */
package org.velriren.ee.agent.core.analyzers.entity.parser;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;

import lib.org.slf4j.Logger;

import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Reader implementation that stores a snapshot of the data <br>
 * read from the underlying stream.
 *
 */
class CapturingReader extends Reader implements CaptureSource {

    static final Logger LOGGER = VulnerabilityType.XXE.getLogger();

    private final Reader reader;

    private final CharArrayWriter captured;

    private boolean capturing;

    /**
     * Constructs a new {@link CapturingReader} that wraps another reader and keeps a snapshot of the data that <br>
     * has been read from it.
     *
     * @param reader the reader to wrap
     */
    public CapturingReader(Reader reader) {
        super();

        this.reader = reader;
        // Its size() is the count of captured characters that isLimitReached and remainingCapacity
        // compare with LIMIT.
        this.captured = new CharArrayWriter();
        this.capturing = true;

    }

    @Override
    public int read(CharBuffer target) throws IOException {

        // The position is saved before the read because reading moves it past the new characters.
        // The absolute get(start + i) reads them back without moving the buffer's position.
        int start = target.position();
        int result = reader.read(target);

        if (result != -1 && capturing) {
            for (int i = 0; i < result; i++) {
                // The limit is checked for each character, so the buffer stops at exactly LIMIT.
                if (isLimitReached()) {
                    break;
                }
                captured.write(target.get(start + i));
            }
        }

        return result;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read() throws IOException {
        int result = reader.read();

        if (result != -1 && capturing && !isLimitReached()) {
            captured.write(result);
        }

        return result;
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        int numBytes = reader.read(cbuf);

        // Only as much as fits is copied. For example, with 2040 characters captured and 20 read,
        // just the first 8 are copied, which fills the buffer to 2048.
        if (numBytes != -1 && capturing && !isLimitReached()) {
            // only copy as much as fits
            captured.write(cbuf, 0, Math.min(remainingCapacity(), numBytes));
        }

        return numBytes;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int numBytes = reader.read(cbuf, off, len);

        if (numBytes != -1 && capturing && !isLimitReached()) {
            // only copy as much as fits
            captured.write(cbuf, off, Math.min(remainingCapacity(), numBytes));
        }

        return numBytes;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        reader.mark(readAheadLimit);
    }

    @Override
    public boolean markSupported() {
        return reader.markSupported();
    }

    @Override
    public boolean ready() throws IOException {
        return reader.ready();
    }

    @Override
    public void reset() throws IOException {
        reader.reset();
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped characters are never added to the capture.
        return reader.skip(n);
    }

    /**
     * Hash and equality follow the wrapped reader, not this wrapper.
     */
    @Override
    public int hashCode() {
        return reader.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return reader.equals(obj);
    }

    @Override
    public String toString() {
        return reader.toString();
    }

    private boolean isLimitReached() {
        return captured.size() >= LIMIT;
    }

    private int remainingCapacity() {
        return LIMIT - captured.size();
    }

    private void stopCapture() {
        this.capturing = false;
    }

    /**
     * @return the captured contents of the stream.
     */
    @Override
    public String getCaptured() {
        // Capturing stops before the snapshot is taken, so no later read is recorded.
        stopCapture();

        final String result = new String(captured.toCharArray());
        // A full buffer means the captured text may have been cut short.
        if (isLimitReached()) {
            LOGGER.warn("Long DOCTYPE or no DOCTYPE finished event -- may not have detected XXE attacks");
        }

        return result;
    }

}
