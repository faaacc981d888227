package org.velriren.ee.agent.core.health.plugins;

/**
 * Builds the plugin named by the <code>type</code> of a plugin entry in config.json: the simple
 * class name of one of the plugins of this package.
 */
public final class PluginFactory {

	private PluginFactory() {
	}

	public static Plugin create(String type) {
		if ("ThreadDumpReport".equals(type)) {
			return new ThreadDumpReport();
		}
		else if ("ZipCompressReport".equals(type)) {
			return new ZipCompressReport();
		}
		else if ("ExceptionCollectorPlugin".equals(type)) {
			return new ExceptionCollectorPlugin();
		}
		else if ("HealthJsonReport".equals(type)) {
			return new HealthJsonReport();
		}
		throw new IllegalArgumentException("Unknown health report plugin type: " + type);
	}
}
