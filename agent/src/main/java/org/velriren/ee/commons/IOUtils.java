package org.velriren.ee.commons;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.velriren.ee.commons.function.Consumer;

public final class IOUtils {

	private static final int BUFFER_SIZE = 8192;

	private IOUtils() {
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	public static long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Hands each chunk read from the stream to the consumer, as a byte array of the chunk's size.
	 */
	public static void copy(InputStream in, Consumer consumer) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int n;
		while ((n = in.read(buffer)) != -1) {
			consumer.accept(Arrays.copyOf(buffer, n));
		}
	}

	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	public static String toString(InputStream in) throws IOException {
		return toString(in, "UTF-8");
	}

	public static String toString(InputStream in, String charset) throws IOException {
		return new String(toByteArray(in), charset);
	}

	public static void write(byte[] data, OutputStream out) throws IOException {
		if (data != null) {
			out.write(data);
		}
	}

	public static List<String> readLines(Reader reader) throws IOException {
		BufferedReader lines = new BufferedReader(reader);
		List<String> result = new ArrayList<String>();
		String line;
		while ((line = lines.readLine()) != null) {
			result.add(line);
		}
		return result;
	}

	/**
	 * Opens a resource packed in the agent jar.
	 */
	public static InputStream getJarEntryInputStream(String name) throws IOException {
		URL url = IOUtils.class.getResource('/' + name);
		if (url == null) {
			url = ClassLoader.getSystemResource(name);
		}
		if (url == null) {
			throw new FileNotFoundException("Resource " + name + " not found in the agent jar");
		}
		return url.openStream();
	}

	/**
	 * The folder that holds the agent jar, or the working folder when the jar cannot be found.
	 */
	public static String getAgentPath() {
		try {
			CodeSource source = IOUtils.class.getProtectionDomain().getCodeSource();
			if (source != null && source.getLocation() != null) {
				File location = new File(source.getLocation().toURI());
				return (location.isFile() ? location.getParentFile() : location).getAbsolutePath();
			}
		} catch (Exception e) {
			// falls back to the working folder
		}
		return new File(".").getAbsolutePath();
	}

	public static byte[] gzipIt(byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(content);
		gzip.close();
		return out.toByteArray();
	}

	public static byte[] deflateIt(byte[] content) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(content);
		deflater.close();
		return out.toByteArray();
	}

	public static byte[] gunzipIt(byte[] content) {
		try {
			return toByteArray(new GZIPInputStream(new ByteArrayInputStream(content)));
		} catch (IOException e) {
			throw new CommonsRuntimeException("Error unzipping content", e);
		}
	}

	public static byte[] inflateIt(byte[] content) {
		try {
			return toByteArray(new InflaterInputStream(new ByteArrayInputStream(content)));
		} catch (IOException e) {
			throw new CommonsRuntimeException("Error inflating content", e);
		}
	}
}
