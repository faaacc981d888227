package org.velriren.ee.agent.core.health.plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lib.com.fasterxml.jackson.databind.JsonNode;

import org.velriren.ee.agent.core.health.util.StringUtils2;

/**
 * A plugin working on existing files. They are listed in the plugin's <code>files</code> array;
 * each entry may hold <code>${VARIABLE}</code> placeholders, and a directory stands for the files
 * directly in it. Entries that don't exist are left out.
 */
public abstract class AbstractFilePlugin extends Plugin {

	static final String FILES_KEY = "files";

	@Override
	public boolean run() {
		try {
			processFiles(listFiles());
			return true;
		}
		catch (Exception e) {
			context.logError(e);
			return false;
		}
	}

	protected abstract void processFiles(String[] files);

	String[] listFiles() {
		List<String> files = new ArrayList<String>();
		JsonNode entries = attributes != null ? attributes.get(FILES_KEY) : null;
		if (entries != null) {
			for (JsonNode entry : entries) {
				File file = new File(StringUtils2.replacePlaceholders(entry.asText(), variables));
				File[] children = file.listFiles();
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						if (children[i].isFile()) {
							files.add(children[i].getAbsolutePath());
						}
					}
				}
				else if (file.isFile()) {
					files.add(file.getAbsolutePath());
				}
			}
		}
		return files.toArray(new String[files.size()]);
	}

	/**
	 * Value of a key: the plugin's own attribute of that name, else the variable, with placeholders
	 * resolved. A key starting with '?' is optional: it is looked up without the '?' and a missing
	 * value is not logged. Null when missing.
	 */
	protected String resolveTemplate(String key) {
		boolean optional = key.startsWith("?");
		String name = optional ? key.substring(1) : key;
		String value = null;
		if (attributes != null && attributes.hasNonNull(name)) {
			value = attributes.get(name).asText();
		}
		else if (variables != null) {
			value = variables.get(name);
		}
		if (value == null) {
			if (!optional) {
				context.logInfo(pluginName + ": no value for " + name);
			}
			return null;
		}
		return StringUtils2.replacePlaceholders(value, variables);
	}

	/**
	 * Path of a file of this plugin in <code>temp/&lt;subdir&gt;</code>, whose directory is created.
	 */
	protected String resolveTempFile(String fileName) {
		File dir = new File(context.getTempDir(), subdir);
		dir.mkdirs();
		return new File(dir, fileName).getAbsolutePath();
	}
}
