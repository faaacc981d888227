/*
 * Buffers written bytes in memory up to a limit. On the first write that would pass the limit, it
 * flushes the buffer to writeToReal and from then on passes all bytes straight through. Subclasses
 * supply writeToReal; toByteArray and reset act on the buffer only until the overflow.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.OutputStream;

public abstract class LimitedOuputStream extends OutputStream implements CachedOutputStream {
	ByteArrayPrintWriter.CachedByteArrayOutputStream buffer;
    private boolean overflowed = false;
    private final int limit;
    private static final int DEFAULT_LIMIT = 10 * 1024 * 1024; // 10MB default limit
    private static final byte[] EMPTY = new byte[0];
    
    public LimitedOuputStream(ByteArrayPrintWriter.CachedByteArrayOutputStream buffer) {
    	this(buffer, DEFAULT_LIMIT);
	}
    
	LimitedOuputStream(ByteArrayPrintWriter.CachedByteArrayOutputStream buffer, int limit) {
		this.buffer = buffer;
		this.limit = limit;
	}

    @Override
    public void write(int b) {
		// A byte that does not fit takes the array path, so overflow handling lives in one place.
		if (checkCapacity(1) == ENOUGH) {
			buffer.write(b);
		} else {
			write(new byte[] { (byte) b }, 0, 1);
		}
    }

    /**
     * checkCapacity returns 0, which is neither constant, once overflowed; the switch's default
     * branch then writes directly.
     */
    private static final int ENOUGH = -1;
	private static final int OVERFLOW = 1;
    
	@Override
	public void write(byte[] bytes, int offset, int length) {
		int state = checkCapacity(length);
		switch (state) {
		case ENOUGH:
            buffer.write(bytes, offset, length);
			break;
		// For example, with limit 10, 8 bytes buffered and 3 more written, the 8 buffered bytes
		// are flushed, overflowed is set, and the 3 new bytes follow.
		case OVERFLOW:
            writeToReal(buffer.toByteArray());
            overflowed = true;
            // fall through: write the current bytes directly
		default:
			// writeToReal takes a whole array, so a slice is copied out first.
			if (length != bytes.length) {
				// compacting the real byte array
				byte[] newBytes = new byte[length];
				System.arraycopy(bytes, offset, newBytes, 0, length);
				bytes = newBytes;
			}
            writeToReal(bytes);
			break;
		}
    }

	protected abstract void writeToReal(byte[] data);

	@Override
	public boolean isEmpty() {
		return buffer.isEmpty();
	}

	@Override
	public byte[] toByteArray() {
		// After an overflow the bytes have already gone out, so an empty array is returned.
		return overflowed ? EMPTY : buffer.toByteArray();
	}

	@Override
	public void reset() {
		if (!overflowed) {
			buffer.reset();
		}
	}

	private int checkCapacity(int length) {
		if (overflowed) {
			return 0;
		}
		// With limit 10 and 8 bytes buffered, a 2-byte write fits (8 <= 8), but a 3-byte write
		// overflows (8 <= 7 is false).
		return (buffer.size() <= limit - length) ? ENOUGH : OVERFLOW;
	}
}
