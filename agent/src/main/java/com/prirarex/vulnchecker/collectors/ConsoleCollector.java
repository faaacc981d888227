/*
 * Collects vulnerabilities from a remote console for each configured application name. The
 * constructor requires names, a token and a URL, builds one ConsoleClient, pauses five seconds and
 * then confirms that every name is registered on the console. As a result, a constructed collector
 * refers only to names the console listed at that moment. findAll reuses the single client,
 * switching its selected application for each name, and merges the attacks, dependencies and
 * vulnerabilities from each filtered query into one result. Every failure, during construction or
 * querying, is raised as a RuntimeException.
 */
package com.prirarex.vulnchecker.collectors;

import com.prirarex.vulnchecker.beans.ConsoleConnectionDetails;
import com.prirarex.vulnchecker.beans.VulnerabilityCheckConfiguration;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.velriren.ee.commons.client.ConsoleClient;
import org.velriren.ee.commons.client.Vulnerabilities;

public class ConsoleCollector extends HdivCollector {

    /**
     * Holds the currently selected application, which findAll changes on each loop pass.
     */
    ConsoleClient client;

    public ConsoleCollector(VulnerabilityCheckConfiguration config, ConsoleConnectionDetails profile) {
        super(config);
        // Both null and an empty array are rejected, so findAll and checkApplicationsExists can
        // iterate over the names without a null check.
        if (config.getApplicationNames() == null || config.getApplicationNames().length == 0) {
            throw new RuntimeException("An application name must be configured to check for vulnerabilities.");
        }


        if (profile.getToken() == null) {
            throw new RuntimeException("An token must be configured to check for vulnerabilities.");
        }
        if (profile.getUrl() == null) {
            throw new RuntimeException("A url must be configured to check for vulnerabilities.");
        }

        // Built only after token and URL are known to be non-null.
        this.client = new ConsoleClient(profile.getUrl(), profile.getToken(), null);

        try {
            Thread.sleep(5000);
        } catch (Exception e) {
            log.error("Error in ConsoleCollector ", e);
        }

        // Runs after the client exists because it queries the console; any unregistered name
        // aborts construction.
        checkApplicationsExists();

    }

    /**
     * Call hdiv console
     *
     * @param out can be System.out
     * @return Vulnerabilities. Not be null
     */
    @Override
    public Vulnerabilities findAll(PrintStream out) {

        try {
            log.info("Calling hdiv console....");
            log.info("Date from parameter " + config.getBuildInit());
            log.info("Date to parameter " + config.getBuildEnd());
            log.info("App version parameter " + config.getApplicationVersion());
            log.info("App name parameter " + Arrays.toString(config.getApplicationNames()));

            String[] appNames = config.getApplicationNames();
            Vulnerabilities vulnerablities = new Vulnerabilities();
            // With names {a, b}, two queries run with the same date and version filter, and their
            // results are appended in name order; entries repeated across applications are not
            // merged.
            for (int i = 0; i < appNames.length; i++) {
                // The client keeps this selection, so it must be set before each findAll on the
                // client.
                client.setApplication(appNames[i]);

                Vulnerabilities vulnerablitiesForApp = client.findAll(
                    ConsoleClient.ConsoleVulnerabilityFilter.createFilter(config.getBuildInit(), config.getBuildEnd(),
                        config.getApplicationVersion()));

                vulnerablities.getAttacks().addAll(vulnerablitiesForApp.getAttacks());
                vulnerablities.getDependencies().addAll(vulnerablitiesForApp.getDependencies());
                vulnerablities.getVulnerabilities().addAll(vulnerablitiesForApp.getVulnerabilities());

                log.info("Hdiv console response processed successfully for app name [{}]", appNames[i]);
            }
            return vulnerablities;
        } catch (Exception e) {
            log.error("Error request to console", e);
            // Only the message is carried on; the cause appears in the log above but is not
            // chained.
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * Fails if the console returns null or no applications, then requires each configured name to
     * match an entry exactly; List.contains uses equals, so case matters.
     */
    private void checkApplicationsExists() {
        List<String> consoleApps = client.getApplications();
        if (consoleApps == null || consoleApps.isEmpty()) {
            throw new RuntimeException("Console connection failed or there is not apps registered");
        }
        for (String appName : config.getApplicationNames()) {
            if (!consoleApps.contains(appName)) {
                throw new RuntimeException("Application " + appName + " is not registered in the console.");
            }
        }
    }

}
