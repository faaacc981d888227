/*
 * Keeps the agent configuration in step across a file-backed ConfigLoader, the ConfigProperty
 * values and the registered Configurable objects. A static overrides map, shared by every
 * instance, records the ConfigProperty values that came from the stored file or from saves.
 * applyProperties both sets each live property and returns the pairs it applied. loadConfig reads
 * the file, applies and logs the properties, then hands the whole stored map to each configurable.
 * Saves merge the configurables' properties with the overrides, which win on equal keys, and write
 * the result back through the loader.
 */
package org.velriren.ee.agent.core.management;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.config.ConfigLoader;
import org.velriren.ee.commons.config.Configurable;
import org.velriren.ee.commons.config.ConfigurableRegistry;
import org.velriren.ee.commons.config.ConfigProperty;

public class ConfigurationServiceImpl implements ConfigurationService {

    private static final Map<ConfigProperty, String> overrides = new HashMap<ConfigProperty, String>();

    private final ConfigLoader configStore;

    static final Logger log = LoggerFactory.getLogger(ConfigurationService.class
            .getSimpleName());

	/**
	 * Starts at epoch zero, and only saveConfig() moves it forward, so a zero value means no save
	 * has gone through that method.
	 */
	private Date lastLocalUpdate = new Date(0);

	public ConfigurationServiceImpl() {
		this(true);
	}

	public ConfigurationServiceImpl(boolean useAgentConfig) {
		super();

        // true reads agent.config in the config directory; false points the loader at a different
        // file name there.
        this.configStore = new ConfigLoader((useAgentConfig ? ConfigProperty.fileOnConfigDir("agent.config")
                : ConfigProperty.fileOnConfigDir("thisfilewillnotexist.config")));
	}

    private void logConfiguration() {
        // Stored values are applied first, so the logger update and the lines logged below reflect
        // them.
        loadStoredConfig();

        ConfigProperty.getLoggerUpdater().onConfigUpdate();

        if (log.isDebugEnabled()) {
            for (ConfigProperty configProperty : ConfigProperty.ordered()) {
                log.debug(formatProperty(configProperty));
            }
        } else {
            // At info level only the overridden properties are logged; at debug level all of them
            // are logged, in order.
            for (ConfigProperty configProperty : overrides.keySet()) {
                log.info(formatProperty(configProperty));
            }
		}

        // Agent Version
        final String version = ConfigurationServiceImpl.class.getPackage().getImplementationVersion();
        log.info("Product version:" + version);

        // Java version
        log.info("Java Version:" + System.getProperty("java.version"));
    }

    @Override
    public Config loadConfig() {
        // Load configuration
        logConfiguration();
		// The file is read a second time here; a read failure leaves stored null, and apply then
		// skips the configurables.
		final Map<String, String> stored = readStoredConfig();
        Config config = new Config() {

			@Override
			public void apply() {
				if (stored != null) {
					try {
                        // An exception from any configurable stops the rest of the loop and is
                        // logged rather than thrown.
                        Collection<Configurable> configurables = ConfigurableRegistry.collectConfigurables();
						for (Configurable configurable : configurables) {
							configurable.setProperties(stored);
						}
					} catch (Exception e) {
						log.error("Error loading analyzers config", e);
					}
				}

			}
		};

		config.apply();

		return config;
	}

    private String formatProperty(ConfigProperty cfg) {
        // The group is right-aligned in 10 characters, so a group whose text is LOG prints as
        // seven spaces followed by LOG.
        return String.format("%1$10s", String.valueOf(cfg.getGroup())) + " " + cfg + "=" + cfg.getValue();
    }

    private void loadStoredConfig() {
        final Map<String, String> stored = readStoredConfig();
        // putAll adds to what earlier calls recorded; nothing in this class ever removes keys from
        // overrides.
        overrides.putAll(applyProperties(stored));

        for (Map.Entry<ConfigProperty, String> entry : overrides.entrySet()) {
            entry.getKey().setValue(entry.getValue());
        }
    }

    private Map<ConfigProperty, String> applyProperties(Map<String, String> stored) {
        if (stored != null) {
            Map<ConfigProperty, String> applied = new HashMap<ConfigProperty, String>();
            for (Map.Entry<String, String> entry : stored.entrySet()) {
                // Keys that fail isHdivProperty or match no ConfigProperty are skipped, and a null
                // map yields an empty one.
                if (ConfigProperty.isHdivProperty(entry.getKey())) {
                    final ConfigProperty record = ConfigProperty.fromPropertyName(entry.getKey());
                    if (record != null) {
                        applied.put(record, entry.getValue());
                        record.setValue(entry.getValue());
                    }
                }
            }
            return applied;
        } else {
            return Collections.emptyMap();
        }
	}

    @Override
    public void saveSystemConfig(Map<String, String> properties) {
        overrides.putAll(applyProperties(properties));

        // Persist the updated local config to disk
        saveConfig();
	}

    public Map<String, String> mergedConfig() {
        Map<String, String> properties = new HashMap<String, String>();

        final Collection<Configurable> configurables = ConfigurableRegistry.collectConfigurables();
        for (Configurable analyzer : configurables) {
            final Map<String, String> props = analyzer.getProperties();
            properties.putAll(props);
        }

        // Overrides are put last, so they replace a configurable's value for the same property
        // name.
        for (Map.Entry<ConfigProperty, String> entry : overrides.entrySet()) {
            properties.put(entry.getKey().getPropertyName(), entry.getValue());
        }
        return properties;
    }

	@Override
	public Map<String, String> getConfig() {
        return mergedConfig();
	}

	@Override
	public void saveConfig(Map<String, String> data) {
        // Configurables receive the full map, while only recognised properties go into overrides;
        // lastLocalUpdate is left unchanged here.
        for (Configurable analyzer : ConfigurableRegistry.collectConfigurables()) {
            analyzer.setProperties(data);
		}
        overrides.putAll(applyProperties(data));

        // Final step: Save properties to local disk
        this.persistConfig();
	}

    @Override
    public void saveConfig() {
        this.lastLocalUpdate = new Date();
        this.persistConfig();
    }

    public void persistConfig() {
            try {
            // Failures while merging or writing are logged rather than thrown.
            Map<String, String> data = mergedConfig();
            configStore.saveConfig(data);
            } catch (Exception e) {
                log.error("Error saving analyzers config", e);
        }
	}

	private Map<String, String> readStoredConfig() {
		Map<String, String> stored;
		try {
			stored = this.configStore.loadConfig();
		} catch (Exception e) {
            log.error("Error loading analyzers config", e);
            stored = null;
		}

		return stored;
	}

	@Override
	public Date getLastLocalUpdate() {
		return this.lastLocalUpdate;
	}

}
