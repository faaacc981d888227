/*
 * Buffers a response body written through either a byte stream or a character writer, so that it
 * can be read back whole or reset before being sent. Both paths write into the same
 * CachedOutputStream, and the writer is created lazily with the response's charset and wrapped in
 * an XSSPrintWriter. The committed and writerUsed flags, together with a close callback, let the
 * enclosing response wrapper track its state, and mixing stream and writer output is rejected
 * unless double output is allowed by configuration.
 */
package org.velriren.ee.commons.analyzers.http;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.Function;

/**
 * Caches the response data written through a stream or a writer and contains utility methods to get the cached
 * data.
 */
public class ByteArrayPrintWriter {

	public interface ResponseAdapter {
		String getContentType();

		void setContentType(String contentType);

		String getCharacterEncoding();

		void setCharacterEncoding(String contentType);
	}

	/**
	 * Read once when the class loads; changing the configuration later has no effect on this
	 * writer.
	 */
	private static final boolean advancedXssEnabled = ConfigProperty.ADVANCED_XSS.isEnabled();

	private static final boolean doubleOutputAllowed = !ConfigProperty.DISABLE_DOUBLE_OUTPUT.isEnabled();

	/**
	 * ByteArrayOutputStream for caching response data.
	 */
	private final CachedOutputStream buffer;

	/**
	 * PrintWriter for caching response data.
	 */
	private PrintWriter writer;

	private final ResponseAdapter responseAdapter;

	boolean writerCreated = false;

	boolean committed = false;

	Runnable closeCallback;

	boolean writerUsed = false;

	/**
	 * Constructor of ByteArrayPrintWriter.
	 * 
	 * @param responseAdapter
	 *            adapter to the response
	 */
	public ByteArrayPrintWriter(ResponseAdapter responseAdapter) {
		// Uses the identity factory, so the buffer is the plain CachedByteArrayOutputStream.
		this(responseAdapter, identityFunction);
	}

	private final static Function<CachedByteArrayOutputStream, CachedOutputStream> identityFunction = new Function<ByteArrayPrintWriter.CachedByteArrayOutputStream, CachedOutputStream>() {
		
		@Override
		public CachedOutputStream apply(CachedByteArrayOutputStream t) {
			return t;
		}
	}; 

	/**
	 * The factory may wrap the stream, but createWriter casts the result to OutputStream, so the
	 * factory must return an OutputStream.
	 */
	public ByteArrayPrintWriter(ResponseAdapter responseAdapter, Function<CachedByteArrayOutputStream, CachedOutputStream> streamFactory) {
		this.responseAdapter = responseAdapter;
		buffer = streamFactory.apply(new CachedByteArrayOutputStream());
	}

	public void setWriterUsed(boolean writerUsed) {
		if(writerUsed) {
			checkDoubleUse(true);
		}
		this.writerUsed = writerUsed;
	}

	public void checkDoubleUse(boolean isWriter) {
		// It counts as double use when the writer starts after bytes are already buffered, or when
		// the stream is used after the writer has been marked.
		if((isWriter && !writerUsed && !buffer.isEmpty()) ||
				(!isWriter && writerUsed)) {
			if(!doubleOutputAllowed) {
				throw new IllegalStateException("Cannot use both Stream and Writer.");
			}
		}
	}

	public boolean isDoubleUseAllowed() {
		return doubleOutputAllowed;
	}

	private void createWriter() {
		String charEnc = responseAdapter.getCharacterEncoding();
		String contentType = responseAdapter.getContentType();
		// Adds the charset to a Content-Type that has none, so the encoding of the bytes matches
		// the header. Example: "text/html" with ISO-8859-1 becomes "text/html;
		// charset=ISO-8859-1".
		if (contentType != null && !contentType.contains("charset")) {
			contentType = contentType + "; " + "charset=" + charEnc;
			responseAdapter.setContentType(contentType);
			responseAdapter.setCharacterEncoding(charEnc);
		}

		OutputStreamWriter out = null;

		try {
			out = new OutputStreamWriter((OutputStream) this.buffer, charEnc);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}

		// Tainted objects are passed to the XSS writer only when advanced XSS is enabled;
		// otherwise it gets null.
		this.writer = new XSSPrintWriter(this, out, advancedXssEnabled? ContextHolder.getTaintedObjects() : null);
		writerCreated = true;
	}

	/**
	 * Get writer.
	 * 
	 * @throws IllegalStateException
	 *             if the character encoding of the response is not supported
	 * @return {@code PrintWriter} object for caching response data
	 */
	public PrintWriter getWriter() {
		if (!writerCreated) {
			createWriter();
		}
		return writer;
	}

	/**
	 * Flush the PrintWriter stream.
	 */
	private void flushWriter() {
		if (writer != null) {
			writer.flush();
		}
	}

	/**
	 * Get data from response.
	 * 
	 * @return byte array that contains the response data
	 */
	public byte[] toByteArray() {
		// Flushes the writer first, so that characters still held in the OutputStreamWriter reach
		// the buffer.
		flushWriter();
		return buffer.toByteArray();
	}

	/**
	 * Reset the buffer.
	 */
	public void reset() {
		flushWriter();
		this.buffer.reset();
	}

	public boolean isEmpty() {
		// Once the writer is marked as used, the buffer counts as non-empty even before any of its
		// bytes are flushed.
		return buffer.isEmpty() && !writerUsed;
	}

	public boolean isCommited() {
		return committed;
	}

	public void write(byte[] buf, int off, int len) {
		buffer.write(buf, off, len);
	}

	public void write(int b) {
		buffer.write(b);
	}

	public void flush() {
		// Only marks the buffer as committed; nothing is sent to the underlying response here.
		this.committed = true;
	}

	public void close() {
		if (closeCallback != null) {
			closeCallback.run();
		}
	}

	public void registerCloseCallback(Runnable closeCallback) {
		this.closeCallback = closeCallback;
	}

	public class CachedByteArrayOutputStream extends ByteArrayOutputStream implements CachedOutputStream {

		byte[] cachedBytes;

		int cachedCount;

		@Override
		public synchronized byte[] toByteArray() {
			// Rebuilds the copy only when the byte count changed. Example: with 10 bytes, repeated
			// calls return the same array instance until a write changes count, so modifying that
			// array alters later results.
			if (cachedBytes == null || count != cachedCount) {
				cachedBytes = super.toByteArray();
				cachedCount = count;
			}
			return cachedBytes;
		}

		@Override
		public synchronized void reset() {
			super.reset();
			// Clearing the cache stops a later write that reaches the same count from returning
			// stale bytes.
			cachedBytes = null;
		}

		@Override
		public boolean isEmpty() {
			return count == 0;
		}
	}

}
