package org.velriren.ee.agent.core.health.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lib.com.fasterxml.jackson.databind.JsonNode;
import lib.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Output plugin writing JSON, which can also read its own entry back from a report zip.
 */
public abstract class JsonPluginSupport extends AbstractOutputPlugin {

	protected final ObjectMapper mapper = new ObjectMapper();

	protected boolean writeJson(JsonNode node, OutputStream out) throws IOException {
		out.write(mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(node));
		return true;
	}

	/**
	 * Reads the zip entry <code>&lt;name&gt;&lt;suffix&gt;</code> from the stream, which is closed
	 * afterwards. Null when there is no such entry or it is not JSON.
	 */
	protected JsonNode readJsonFromZip(InputStream in, String name) {
		String entryName = name + getFileSuffix();
		ZipInputStream zip = new ZipInputStream(in);
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entryName.equals(entry.getName())) {
					return mapper.readTree(zip);
				}
			}
		}
		catch (Exception e) {
			// an unreadable report counts as missing
		}
		finally {
			try {
				zip.close();
			}
			catch (IOException ignore) {
			}
		}
		return null;
	}
}
