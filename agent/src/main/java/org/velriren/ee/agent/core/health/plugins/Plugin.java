package org.velriren.ee.agent.core.health.plugins;

import java.util.HashMap;
import java.util.Map;

import lib.com.fasterxml.jackson.databind.JsonNode;

import org.velriren.ee.agent.core.health.ReportContext;

/**
 * One step of a health report. A report sets the subdirectory and the variables, runs the plugin
 * and clears the variables again; whatever the plugin writes under
 * <code>temp/&lt;subdir&gt;</code> ends up in the report zip.
 */
public abstract class Plugin {

	/**
	 * Name from the configuration; output files are named after it.
	 */
	protected String pluginName;

	protected ReportContext context;

	/**
	 * The plugin's own configuration entry; null when it has none.
	 */
	protected JsonNode attributes;

	protected String subdir;

	/**
	 * Global parameters overlaid with the parameters of the report being run; null between runs.
	 */
	protected Map<String, String> variables;

	public void init(String name, ReportContext context, JsonNode attributes) {
		this.pluginName = name;
		this.context = context;
		this.attributes = attributes;
	}

	public String getName() {
		return pluginName;
	}

	public void setSubdir(String subdir) {
		this.subdir = subdir;
	}

	/**
	 * A report parameter wins over a global parameter of the same name.
	 */
	public void setVariables(Map<String, String> globalParams, Map<String, String> reportParams) {
		Map<String, String> merged = new HashMap<String, String>();
		if (globalParams != null) {
			synchronized (globalParams) {
				merged.putAll(globalParams);
			}
		}
		if (reportParams != null) {
			merged.putAll(reportParams);
		}
		this.variables = merged;
	}

	public void clearVariables() {
		this.variables = null;
	}

	/**
	 * @return true when the plugin did its part of the report
	 */
	public abstract boolean run();
}
