/*
 * Opens classpath resources even for classes with no class loader. A class with a loader reads
 * through that loader. For a class whose getClassLoader returns null, such as one on the bootstrap
 * class path, findLocation finds the jar or directory holding the class and openZipEntry reads the
 * resource from it into memory.
 */
package org.velriren.ee.agent.core.health.check;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.zip.ZipFile;

/**
 * Helper class to load resources from the classpath or directly, in
 * case the java classes that use this library are placed into a
 * directory that is not contained in the classpath.
 *
 */
public class Resources {

	private static final int bufferSize = 0x1000; // 4K

	private Resources() {
	}

	public static InputStream openResource(String resource) throws IOException {
		return openResource(Resources.class, resource);
	}

	public static InputStream openResource(Class<?> contextClass, String resource) throws IOException {

		if (contextClass.getClassLoader() != null) {
			return contextClass.getClassLoader().getResourceAsStream(resource);
		}

		return openZipEntry(findLocation(contextClass), resource);

	}

	public static String findLocation(Class<?> contextClass) throws IOException {

		if(contextClass.getClassLoader() != null){
			return null;
		}

		// Only reached for loader-less classes. A class loaded from a jar reports the jar file
		// path here; otherwise the code source location path is used.
		URLConnection connection = contextClass.getResource(contextClass.getSimpleName() + ".class").openConnection();

		if (connection instanceof JarURLConnection) {
			return ((JarURLConnection) connection).getJarFile().getName();
		}

		ProtectionDomain domain = contextClass.getProtectionDomain();
		CodeSource codeSource = domain.getCodeSource();
		URL location = codeSource.getLocation();
		return location.getPath();

	}

	public static InputStream openZipEntry(String zipPath, String entryLocation) throws IOException {

		// The whole entry is copied into a byte array before the finally closes the zip, so the
		// returned stream stays readable afterward.
		ZipFile zip = new ZipFile(zipPath);

		try {
			byte[] bytes = readFully(zip.getInputStream(zip.getEntry(entryLocation)));
			return new ByteArrayInputStream(bytes);
		} finally {
			try {
				zip.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}

	public static byte[] readFully(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		copy(inputStream, outputStream);
		return outputStream.toByteArray();
	}

	/**
	 * Reads in 4K chunks until end of stream and returns the byte count, without closing either
	 * stream.
	 */
	public static int copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		byte[] buffer = new byte[bufferSize];
		int bytes = 0;
		int readBytes = 0;
		while (-1 != (readBytes = inputStream.read(buffer))) {
			outputStream.write(buffer, 0, readBytes);
			bytes += readBytes;
		}
		return bytes;
	}

}
