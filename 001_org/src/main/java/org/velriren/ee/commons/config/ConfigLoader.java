package org.velriren.ee.commons.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps the agent's local settings in a properties file.
 */
public class ConfigLoader {

	private final File file;

	public ConfigLoader(File file) {
		this.file = file;
	}

	/**
	 * An empty map when the file does not exist.
	 */
	public Map<String, String> loadConfig() throws IOException {
		Map<String, String> config = new HashMap<String, String>();
		if (file.isFile()) {
			Properties properties = new Properties();
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			for (String name : properties.stringPropertyNames()) {
				config.put(name, properties.getProperty(name));
			}
		}
		return config;
	}

	public void saveConfig(Map<String, String> config) throws IOException {
		Properties properties = new Properties();
		for (Map.Entry<String, String> entry : config.entrySet()) {
			properties.setProperty(entry.getKey(), entry.getValue());
		}
		OutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
	}
}
