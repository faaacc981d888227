package org.velriren.ee.commons.analyzers.http;

/**
 * The buffer that holds a response's body until the analyzers have seen it.
 */
public interface CachedOutputStream {

	void write(int b);

	void write(byte[] bytes, int offset, int length);

	boolean isEmpty();

	byte[] toByteArray();

	void reset();
}
