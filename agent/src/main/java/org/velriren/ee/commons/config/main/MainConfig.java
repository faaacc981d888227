/*
 * Holds the agent's license state and server identity in static fields, and decides at startup
 * whether the agent runs in DEV or EE mode. startup() first runs checkLicense(), which builds a
 * LicenseCheckContext from the request count, the number of applications, the server name and the
 * server UUID, then stores the ProductLicense it gets back. startup() then copies key-value
 * license features into system properties and fixes the agent-mode config properties. setup()
 * creates and registers the AgentIdentity and reads the server name; getServerUUID() calls it
 * lazily when no identity exists yet. AgentIdentity keeps a per-machine UUID in a Configurable
 * properties map, keyed by MAC address and server name.
 */
package org.velriren.ee.commons.config.main;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.velriren.ee.commons.MacAddressProvider;
import org.velriren.ee.commons.agent.services.ConfigurableService;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.config.AgentType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.Configurable;
import org.velriren.ee.license.LicenseCheckContext;
import org.velriren.ee.license.LicensedFeatures;
import org.velriren.ee.license.ProductLicense;
import org.velriren.ee.license.pb.LicenseCheck;

public class MainConfig {

    /**
     * Last license returned by LicenseCheck. It is null before any check succeeds, and again after
     * a check that fails with no NullPointerException in its cause chain.
     */
    private static ProductLicense license = null;

    private static final String DEFAULT_LICENSE_KEY = "00000000000000000000000000000000";

    /**
     * Read from the server-name config property by setup(); it is sent with every license check
     * and forms part of the identity property key.
     */
    private static String serverName = "UNKNOWN";

    /**
     * Set by the no-argument hasLicenseExpired() to the negation of that call's result, so it
     * holds true when the license was found current; it stays false until that call runs.
     */
    private static boolean licenseExpired = false;

    private static AgentIdentity identity;

    /**
     * Replaces any previous identity with a new one that has no UUID yet, registers it, and
     * refreshes serverName.
     */
    public static void setup() {
        identity = new AgentIdentity();
        ServiceRegistryFactory.get().registerService(AgentIdentity.class, identity);
        serverName = ConfigProperty.HDIV_SERVER_NAME.getValue();
    }

    private MainConfig() {
    }

    /**
     * Checks with the default key and the accumulated request count. The boolean from the inner
     * call is ignored; only the expiry test decides the result.
     */
    public static boolean checkLicense() {
        checkLicense(DEFAULT_LICENSE_KEY, "AGENT", Applications.numRequests,
                MainConfig.class.getPackage().getImplementationVersion());
        if (hasLicenseExpired()) {
            System.err.println("");
            System.err.println("Your license has expired. Contact with Hdiv Security team if you are interested in an Enterprise license.");
            System.err.println("");
            return false;
        }
        return true;
    }

    /**
     * Returns true only when LicenseCheck.check returns without throwing. The stored license may
     * still be out of date, which callers test separately.
     */
    public static boolean checkLicense(final String activationKey, String app, long requests, String version) {
        try {
            final LicenseCheckContext context = new LicenseCheckContext(activationKey);
            context.setNumInstances(Applications.getApplications().size());
            context.addProperty("app", app);
            context.addProperty("requests", Long.toString(requests));
            context.addProperty("version", version);
            context.addProperty("server", serverName);
            context.addProperty("serverUUID", getServerUUID());
            // The counter is cleared before the check runs, so the count is used up even if the
            // check throws.
            Applications.numRequests = 0;

            license = LicenseCheck.check(context);
            return true;
        } catch (Exception e) {
            // A NullPointerException anywhere in the cause chain keeps the previous license. Any
            // other failure clears it, which makes isLicenseExpired() report expired.
            final NullPointerException npe = findNullPointerException(e);
            if (npe != null) {
                npe.printStackTrace();
            } else {
                license = null;
            }
        }
        return false;
    }

    /**
     * Walks getCause() recursively and returns the first NullPointerException found, or null at
     * the end of the chain.
     */
    private static NullPointerException findNullPointerException(Throwable e) {
        if (e instanceof NullPointerException) {
            return (NullPointerException) e;
        } else if (e.getCause() != null) {
            return findNullPointerException(e.getCause());
        }
        return null;
    }

    /**
     * When checkLicense() returns true, isLicenseExpired() was false, so license is non-null and
     * loaded; the dereferences below depend on that.
     */
    public static boolean startup() {
        if (!checkLicense()) {
            return false;
        }

        applyLicenseProperties();

        if (!isConsoleConfigured()) {
            // Default Agent Mode (DEV)
            applyAgentMode(true);
        } else {
            // The console is configured but this feature is absent, so the agent still starts, in
            // DEV mode.
            if (!license.hasFeature(LicensedFeatures.CONSOLE_COMMS)) {
                System.err.println("Console comms are configured BUT");
                System.err.println("Your license does not allow it. Contact with HDIV team if you are interested in an upgrade of your Enterprise license.");
                System.err.println("Falling back to DEV Mode");
                applyAgentMode(true);
            } else {
                applyAgentMode(false);
            }
        }

        System.out.println("HDIV_" + ConfigProperty.AGENT_AVAILABLE.getValue() + " Running.");

        return true;
    }

    private static void applyLicenseProperties() {
        for (final ProductLicense.ProductFeature feature : license.getFeatures()) {
            if (feature.isKeyValue() && feature.getKey().startsWith("hdiv.")) {
                // A property already set on the JVM wins over the value from the license.
                if (System.getProperty(feature.getKey()) == null) {
                    System.setProperty(feature.getKey(), feature.getValue());
                }
            }
        }
    }

    private static void setFixedProperty(final ConfigProperty prop, Object newValue) {
        prop.setValue(newValue);
        prop.setFixed(true);
    }

    /**
     * The result equals isLicenseExpired(); the field receives its negation for
     * fastLicenseCheck().
     */
    public static boolean hasLicenseExpired() {
        licenseExpired = !isLicenseExpired();
        return !licenseExpired;
    }

    /**
     * Reads the cached field without looking at dates: it is true when the last no-argument
     * hasLicenseExpired() found the license current.
     */
    public static boolean fastLicenseCheck() {
        return licenseExpired;
    }

    /**
     * Re-checks with the given key only when the current license already tests as expired, then
     * tests expiry again after the refresh. A current license returns false without calling
     * LicenseCheck.
     */
    public static boolean hasLicenseExpired(String activationKey, String app, long requests, String version) {
        if (isLicenseExpired()) {
            checkLicense(activationKey, app, requests, version);
            return isLicenseExpired();
        }

        return false;
    }

    /**
     * Returns the caller's period until a loaded license is present; after that, the license's own
     * period is used.
     */
    public static long getLicenseCheckPeriod(long newCheckPeriod) {
        if (license == null || !license.isLicenseLoaded()) {
            return newCheckPeriod;
        }

        return license.getCheckPeriod();
    }

    /**
     * Expired means missing, not loaded, or outside the validity window. Example: with goodAfter
     * 100 and goodBefore 200, a current time of 150 is valid, while 50 or 250 is expired.
     */
    private static boolean isLicenseExpired() {
        final long current = System.currentTimeMillis();
        return (license == null || !license.isLicenseLoaded()
                || license.getGoodAfterDate() > current || license.getGoodBeforeDate() < current);

    }

    /**
     * Never returns null. With no license it stores and returns one built from null arguments, so
     * later expiry tests see a non-null license and fall to isLicenseLoaded().
     */
    public static ProductLicense getProductLicense() {
        if (license == null) {
            license = new ProductLicense(null, null, null);
        }
        return license;
    }

    private static void applyAgentMode(boolean devMode) {
        if (devMode) {
            // The toolbar is forced on and fixed unless the JVM property is exactly "false"; in
            // that case it is left as configured.
            if (!("false".equals(System.getProperty(ConfigProperty.TOOLBAR_ENABLED.getPropertyName())))) {
                setFixedProperty(ConfigProperty.TOOLBAR_ENABLED, true);
            }
            setFixedProperty(ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED, false);
            setFixedProperty(ConfigProperty.AGENT_AVAILABLE, AgentType.DEV_AGENT);
        } else {
            setFixedProperty(ConfigProperty.AGENT_AVAILABLE, AgentType.EE_AGENT);
        }
        // Runs in both modes. getImplementationVersion() returns null when the package manifest
        // declares no version.
        setFixedProperty(ConfigProperty.AGENT_VERSION, MainConfig.class.getPackage().getImplementationVersion());
    }

    /**
     * Both the console URL and the server name must be non-null.
     */
    public static boolean isConsoleConfigured() {
        return ConfigProperty.HDIV_CONSOLE_URL.getValue() != null && ConfigProperty.HDIV_SERVER_NAME.getValue() != null;
    }

    /**
     * Creates the identity lazily through setup(). The UUID stays null until setProperties() has
     * loaded or generated one.
     */
    public static String getServerUUID() {
        if (identity == null) {
            setup();
        }
        return identity.getUuid();
    }

    /**
     * False before setup() has run, and until setProperties() has had to add a new UUID entry.
     */
    public static boolean isSaveNeeded() {
        return identity != null && identity.isSaveNeeded();
    }

    /**
     * Per-server identity stored as one configuration entry that maps "<mac>.<serverName>" to a
     * random UUID.
     */
    static class AgentIdentity implements ConfigurableService, Configurable {
        private String uuid;

        private String macAddress;

        private boolean saveNeeded;

        final Map<String, String> properties = new HashMap<String, String>();

        private AgentIdentity() {
        }

        /**
         * Example: MAC "M1" and server name "S1" give the key "M1.S1". If the MAC cannot be read,
         * string concatenation yields "null.S1".
         */
        private String propertyKey() {
            return readMacAddress() + "." + MainConfig.serverName;
        }

        /**
         * Caches the MAC after the first successful read. A failure is not cached, so every later
         * call tries again.
         */
        private String readMacAddress() {
            if (macAddress == null) {

                try {
                    macAddress = MacAddressProvider.getMacAddress();
                } catch (Exception e) {
                    System.err.println("Hdiv Agent can not get Mac Address");
                    return null;
                }
            }
            return macAddress;
        }

        protected String getUuid() {
            return uuid;
        }

        private void generateUuid() {
            this.uuid = UUID.randomUUID().toString();
        }

        private void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public boolean isSaveNeeded() {
            return saveNeeded;
        }

        /**
         * Reuses a UUID already held, writes the entry into the caller's map, and sets saveNeeded
         * so isSaveNeeded() reports the added entry.
         */
        private void putUuidProperty(Map<String, String> properties) {
            if (uuid == null) {
                generateUuid();
            }
            properties.put(propertyKey(), uuid);
            saveNeeded = true;
        }

        /**
         * A map without this machine's key receives one, and a map that holds it supplies the
         * UUID. A null map changes nothing.
         */
        @Override
        public void setProperties(Map<String, String> properties) {
            final String key = propertyKey();
            if (properties != null && !properties.containsKey(key)) {
                putUuidProperty(properties);
            } else if (properties != null && properties.containsKey(key)) {
                setUuid(properties.get(key));
            }
        }

        /**
         * Empty until a UUID exists; otherwise a single immutable entry under the key computed at
         * call time.
         */
        @Override
        public Map<String, String> getProperties() {
            if (uuid == null) {
                return Collections.<String, String>emptyMap();
            }
            return Collections.<String, String>singletonMap(propertyKey(), uuid);
        }

        @Override
        public List<Configurable> getConfigurables() {
            return Collections.<Configurable>singletonList(this);
        }

    }

}
