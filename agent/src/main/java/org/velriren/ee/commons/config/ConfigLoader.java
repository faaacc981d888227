package org.velriren.ee.commons.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.velriren.ee.commons.Codec;
import org.velriren.ee.commons.IOUtils;

/**
 * Keeps the agent's local settings in a properties file, saved encrypted unless
 * {@link ConfigProperty#SAVE_PLAIN_CONFIG} is on; either form is read back.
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
				properties.load(new ByteArrayInputStream(decryptIfEncrypted(IOUtils.toByteArray(in))));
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
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		properties.store(text, null);
		byte[] bytes = text.toByteArray();
		if (!ConfigProperty.SAVE_PLAIN_CONFIG.isEnabled()) {
			bytes = Codec.encode(ConfigCipher.getInstance().encrypt(bytes)).getBytes("ISO-8859-1");
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
	}

	private static byte[] decryptIfEncrypted(byte[] bytes) throws IOException {
		try {
			return ConfigCipher.getInstance().decrypt(Codec.decode(new String(bytes, "ISO-8859-1").trim()));
		} catch (IllegalArgumentException plainText) {
			return bytes;
		}
	}
}
