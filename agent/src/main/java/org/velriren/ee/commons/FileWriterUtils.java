package org.velriren.ee.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public final class FileWriterUtils {

	private FileWriterUtils() {
	}

	public static void write(File file, CharSequence content) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.append(content);
		} finally {
			writer.close();
		}
	}

	/**
	 * The first META-INF/maven/&lt;group&gt;/&lt;artifact&gt;/pom.properties under the folder, or
	 * null.
	 */
	public static File findPomProperties(File folder) {
		File[] groups = new File(folder, "META-INF/maven").listFiles();
		if (groups != null) {
			for (File group : groups) {
				File[] artifacts = group.listFiles();
				if (artifacts != null) {
					for (File artifact : artifacts) {
						File pom = new File(artifact, "pom.properties");
						if (pom.isFile()) {
							return pom;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * META-INF/MANIFEST.MF under the folder, or null.
	 */
	public static File findManifest(File folder) {
		File manifest = new File(folder, "META-INF/MANIFEST.MF");
		return manifest.isFile() ? manifest : null;
	}
}
