/*
 * Holds static settings and builds the vulnerability checker and library collector from them.
 * Callers set the major version, origin offset, config path, sub-directory or root name before
 * creating instances. Each create call reads the settings current at that moment. Both creators
 * share one config path that is computed lazily and then cached.
 */
package com.prirarex.vulnerabilities.core;

import com.prirarex.vulnerabilities.core.check.DependencyChecker;
import com.prirarex.vulnerabilities.core.collector.LibraryCollector;
import com.prirarex.vulnerabilities.core.collector.Collector;

import org.velriren.ee.commons.dependencies.DependencyStore;
import org.velriren.ee.commons.dependencies.ProgressListener;
import org.velriren.ee.commons.config.ConfigProperty;

/**
 * Factory for various utilities (mostly data stores/reporters).
 * 
 * 
 */
public class DetectorFactory {
    /**
     * Every field is static, so the settings are shared by all callers in the JVM.
     */
    private static int majorVersion;
    private static int originYear;
    private static String configPath;
    private static String subDirectory;
    private static String rootName = "vulnerabilities";
    private static final String separator = System.getProperty("file.separator");
    static {
        // With offset 0, originYear starts as the configured origin year.
        setOriginOffset(0);
    }

    /**
     * Creates DependencyStore instance
     * 
     * @param logger
     * @return DependencyStore implementation, new instance, using the configured major version,
     *         origin year and config path
     */
    public static DependencyStore createReporter(ProgressListener logger) {
        // Reads majorVersion and originYear as they are now, so setters must run before this call
        // to take effect.
        return new DependencyChecker(majorVersion, originYear, resolveConfigPath());
    }

    /**
     * Creates Collector instance
     * 
     * @param logger
     * @return Collector implementation, new instance, using the configured config path
     */
    public static Collector createDataStore(ProgressListener logger) {
        return new LibraryCollector(resolveConfigPath());
    }

    public static void setMajorVersion(int version) {
        majorVersion = version;
    }

    public static void setOriginOffset(int offset) {
        // The offset is always added to the configured base and does not accumulate; a base of
        // 2000 with offset 3 gives 2003.
        originYear = ConfigProperty.DEPENDENCIES_ORIGIN_YEAR.getIntValue() + offset;
    }

    public static void setConfigPath(String configPath) {
        DetectorFactory.configPath = configPath;
    }

    public static void setSubDirectory(String subDirectory) {
        DetectorFactory.subDirectory = subDirectory;
    }

    public static void setRootName(String rootName) {
        DetectorFactory.rootName = rootName;
    }

    private static String resolveConfigPath() {
        // Once computed, configPath is kept, so later calls to setSubDirectory or setRootName no
        // longer change it unless setConfigPath resets it.
        if (DetectorFactory.configPath == null) {
            // For example, a config dir "/opt/app" with root "vulnerabilities" and sub-directory
            // "web" gives "/opt/app/hdiv/vulnerabilities/web". Without a sub-directory the path
            // ends at the root name.
            DetectorFactory.configPath = ConfigProperty.HDIV_CONFIG_DIR.getValue() + separator
                    + "hdiv"
                    + separator
                    + rootName
                    + (subDirectory != null ? separator + subDirectory : "");
        }
        return configPath;
    }
}
