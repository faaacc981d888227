/*
 * Reports agent health and checks startup preconditions. getStatus gathers server type, product
 * version, request and report counters, console link state, license details and heap figures into
 * an ordered string map. checkStartup runs the agent jar name check and then the write-access
 * checks, stopping at the first failure and printing the reason to standard error.
 */
package org.velriren.ee.agent.core.management;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.commons.FileWriterUtils;
import org.velriren.ee.commons.agent.services.RuntimeHealthService;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.devtool.configpage.ConfigurationHandler;
import org.velriren.ee.license.ProductLicense;

public class RuntimeHealthReporter implements RuntimeHealthService {

    @Override
    public Map<String, String> getStatus() {
        // Insertion order is kept, so entries come out in the order they are added below.
        Map<String, String> status = new LinkedHashMap<String, String>();

        status.put("serverType", ConfigProperty.SERVER_TYPE.getValue());

        // Read from the package manifest's implementation version, which is null when the manifest
        // does not set one.
        status.put("productVersion", ConfigurationHandler.class.getPackage()
                .getImplementationVersion());

        status.put("requests", Long.toString(Applications.numTotalRequests));

        status.put("vulnerabilitiesSent", Long.toString(Applications.numTotalVulnerabilities));

        status.put("reportedArtifacts", Long.toString(Applications.numTotalArtifacts));

        status.put("consoleCommunications", Applications.consoleComms ? "Connected"
                : "Not connected");

        status.put("consoleCommunicationTime",
                Applications.consoleCommsDate != null ? Applications.consoleCommsDate.toString()
                        : "--");

        ProductLicense license = MainConfig.getProductLicense();

        if (license.isLicenseLoaded()) {
            // getGoodBeforeDate is taken as epoch milliseconds and rendered by Date.toString in
            // the default time zone.
            status.put("licenseExpiration", new Date(license.getGoodBeforeDate()).toString());

            status.put("licenseHolder", license.getHolder());
        } else {
            status.put("licenseExpiration", "--");

            status.put("licenseHolder", "--");
        }

        // Requests a collection before sampling so free memory is less inflated by garbage; the
        // JVM may ignore the request.
        System.gc();

        final Runtime runtime = Runtime.getRuntime();

        final long availableMemoryMB = toMegabytes(runtime.totalMemory());

        final long freeMemoryMB = toMegabytes(runtime.freeMemory());

        // totalMemory and freeMemory are read again here, so used may differ slightly from total
        // minus free as reported above.
        final long usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;

        status.put("totalMB", Long.toString(availableMemoryMB));

        status.put("freeMB", Long.toString(freeMemoryMB));

        status.put("usedMB", Long.toString(usedMemoryMB));

        return status;
    }

    /**
     * Integer division truncates: 1,572,864 bytes is 1.5 MB and gives 1.
     */
    private static long toMegabytes(long size) {
        return size / 1024 / 1024;
    }

    /**
     * <p>
     * Checks that the agent jar keeps its name and that the config and temp directories are writable.
     * </p>
     * 
     * @param enabledInjections if false the agent jar name is not checked
     * @return true if load should be successful
     */
    public boolean checkStartup(boolean enabledInjections) {
        // The && short-circuits, so write access is not checked when the jar check fails.
        return checkAgentJar(enabledInjections) && checkWritePermissions(enabledInjections);
    }

    boolean checkAgentJar(boolean enabledInjections) {
        if (!enabledInjections) {
            return true;
        } else {
            boolean loadable = true;
            try {
                List<String> jvmArguments = ManagementFactory.getRuntimeMXBean()
                        .getInputArguments();

                // Only -javaagent arguments are kept; any one of them containing the expected jar
                // file name passes the check.
                List<String> pathToAgentParameter = new ArrayList<String>();
                for (String arg : jvmArguments) {
                    if (arg.contains("-javaagent:")) {
                        pathToAgentParameter.add(arg);
                    }
                }
                // Set false only after the arguments were read, so an error while reading them
                // leaves loadable true and startup proceeds.
                loadable = false;
                for (String arg : pathToAgentParameter) {
                    if (arg.contains("hdiv-ee-agent.jar")) {
                        loadable = true;
                        break;
                    }
                }

                if (!loadable) {
                    System.err
                            .println("Hdiv Agent MUST be hdiv-ee-agent.jar, it cannot be renamed, AGENT will not load properly");
                }
            } catch (Throwable e) {
                // skip
            }
            return loadable;
        }
    }

    boolean checkWritePermissions(boolean enabledInjections) {

        String configDirString = ConfigProperty.HDIV_CONFIG_DIR.getValue();
        // The config dir is checked only when configured; the temp dir is checked every time.
        if (configDirString != null) {
            File configDir = ConfigProperty.fileOnConfigDir("tempFile.txt");
            try {
                FileWriterUtils.write(configDir, (CharSequence) "File created properly");
                // The probe file is removed right after writing; the result of delete is not
                // checked.
                configDir.delete();
            } catch (Exception e) {
                System.err.println("Hdiv Agent MUST have write permissions in config dir:"
                        + configDirString);
                return false;
            }
        }
        try {
            // createTempFile places the probe in java.io.tmpdir, the directory named in the error
            // message.
            File tempFile = File.createTempFile("tempWriting", "hdiv");
            FileWriterUtils.write(tempFile, (CharSequence) "File created properly");
            tempFile.delete();
        } catch (Exception e) {
            System.err.println("Hdiv Agent MUST have write permissions in temp dir:"
                    + System.getProperty("java.io.tmpdir"));
            return false;
        }

        return true;
    }
}
