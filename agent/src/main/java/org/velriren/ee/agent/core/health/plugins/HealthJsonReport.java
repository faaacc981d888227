/*
 * Writes the context variables as a flat JSON object of string values, plus a "SYS" object built
 * from system properties whose names start with "hdiv." or "hdiv-", the working directory, and the
 * local IP and host name. The read methods turn a stored report back into a NamedMap keyed by the
 * plugin name. Scalar fields keep their plain text and nested fields keep their JSON text. execute
 * returns false when there are no variables or the write fails.
 */
package org.velriren.ee.agent.core.health.plugins;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import lib.com.fasterxml.jackson.databind.JsonNode;
import lib.com.fasterxml.jackson.databind.node.ObjectNode;
import lib.com.fasterxml.jackson.databind.node.TextNode;

import org.velriren.ee.agent.core.health.NamedMap;

/**
 * This report writes in JSON all the internal agent variables with their values.
 */
public class HealthJsonReport extends JsonPluginSupport {

	public static final String runTime = "RunTime";

	@Override
	protected String getFileSuffix() {
		return ".json";
	}

	/**
	 * Writes the current variables from the context to json format.
	 */
	@Override
	public boolean execute(OutputStream out) {
		if (variables != null) {
			ObjectNode jObj = mapper.createObjectNode();

			for (String key : variables.keySet()) {
				// A null value is written as an empty string, so every key appears in the output.
				String strValue = variables.get(key);
				String value = "";
				if (strValue != null) {
					value = strValue.toString();
				}
				jObj.set(key, new TextNode(value));
			}

			// Add running configuration
			ObjectNode jCfgObj = mapper.createObjectNode();
			Properties props = System.getProperties();
			for (Object key1 : props.keySet()) {
				String key = String.valueOf(key1);
				// For example, "hdiv.console.url" is stored as "console.url".
				if (key.startsWith("hdiv.")) {
					jCfgObj.set(key.substring("hdiv.".length()), new TextNode(props.getProperty(key)));
				}
				else if (key.startsWith("hdiv-")) {
					// For example, "hdiv-console-url" becomes "console-url" after the prefix is
					// cut, then "console.url" after the dashes are replaced.
					jCfgObj.set(key.substring("hdiv-".length()).replace('-', '.'), new TextNode(props.getProperty(key)));
				}
			}
			// This comes after the loop, so it overwrites a "user.dir" key taken from an
			// "hdiv.user.dir" property.
			jCfgObj.put("user.dir", System.getProperty("user.dir"));
			// If the address lookup fails, the ip and host keys are left out but the report is
			// still written.
			try {
				String ip = InetAddress.getLocalHost().getHostAddress();
				String hostName = InetAddress.getLocalHost().getHostName();
				jCfgObj.put("ip.address", ip);
				jCfgObj.put("host.name", hostName);
			}
			catch (Exception ex) {
				// not affected to report
			}
			// This is set after the variables, so it replaces any variable named "SYS".
			jObj.set("SYS", jCfgObj);
			try {
				return writeJson(jObj, out);
			}
			catch (IOException e) {
				context.logError(e);
			}
		}
		return false;
	}

	public NamedMap<String> readFile(File input) {
		try {
			InputStream inStream = new FileInputStream(input);
			return readStream(inStream);
		}
		catch (Exception e) {
			// A file that cannot be opened or read gives a NamedMap with a null map instead of an
			// exception.
			return new NamedMap<String>(pluginName, null);
		}
	}

	public NamedMap<String> readBytes(byte[] bis) {
		InputStream inStream = new ByteArrayInputStream(bis);
		return readStream(inStream);
	}

	public NamedMap<String> readStream(InputStream bis) {
		JsonNode jObj = readJsonFromZip(bis, runTime);
		Map<String, String> value = null;
		// When no "RunTime" JSON is found, the NamedMap is returned holding a null map.
		if (jObj != null) {
			value = new HashMap<String, String>();
			Iterator<Map.Entry<String, JsonNode>> fields = jObj.fields();
			Map.Entry<String, JsonNode> field;
			while (fields.hasNext()) {
				field = fields.next();
				// For example, {"a":"x","b":{"c":1}} gives a mapped to x and b mapped to {"c":1}.
				value.put(field.getKey(), field.getValue().isValueNode() ? field.getValue().asText() : field.getValue()
						.toString());
			}
		}
		return new NamedMap<String>(pluginName, value);
	}

}
