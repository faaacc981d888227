/*
 * Registers an application with the console by POSTing a JSON map to the console base plus
 * "/api/application". The map starts from the application's local config JSON, or an empty map
 * when that config is absent or does not parse. Fixed keys are then added on top: platform,
 * appName and version, plus contextPath and appVersion when they are present. JSON serialization
 * errors are logged, and every other failure during the request is ignored.
 */
package org.velriren.ee.commons.app;

import java.util.LinkedHashMap;
import java.util.Map;

import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.core.type.TypeReference;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.server.SubscriptionInfo;

public class DefaultApplicationFacade implements ApplicationFacade {

    /**
     * The logger is named after SubscriptionInfo's simple name, so these messages appear under
     * that name and not under this class.
     */
    private static final Logger log = LoggerFactory.getLogger(SubscriptionInfo.class.getSimpleName());

    private final String baseUrl;
    private final ObjectMapper objectMapper;

    public DefaultApplicationFacade(String console) {
        this.objectMapper = new ObjectMapper();
        this.baseUrl = buildApplicationUrl(console);
    }

    @Override
    public void subscribe(Application application) {
        log.debug("Adding application {} to the console.", application);
        Map<String, Object> applicationMap = buildApplicationMap(application);
        try {
            // subscribe does not rethrow anything from serializing or sending. A connection
            // failure leaves the application unregistered and leaves no log entry.
            ConsoleConnectionManager.processRequest(ConsoleConnectionManager.ClientType.DEFAULT_EXPANDED, baseUrl,
                    HttpMethod.POST, objectMapper.writeValueAsString(applicationMap));
        } catch (JsonProcessingException e) {
            log.error("Error generating application on Json", e);
        } catch (Exception e) {
            // ignored
        }
    }

    protected Map<String, Object> buildApplicationMap(Application application) {
        Map<String, Object> applicationMap = new LinkedHashMap<>();
        if (application.getLocalConfig() != null) {
            try {
                // Any parse failure, such as a config that is not a JSON object, is dropped and
                // the empty LinkedHashMap from above is kept.
                applicationMap = objectMapper.readValue(application.getLocalConfig(), new TypeReference<Map<String, Object>>() {
                });
            } catch (Exception e) {
                // ignored, the empty map is used instead
            }
        }
        // These puts run after parsing, so they overwrite keys of the same name. For example, a
        // local config {"appName":"a","team":"t"} keeps team, while appName becomes
        // application.getName().
        applicationMap.put("platform", ConfigProperty.DEFAULT_PLATFORM.getValue());
        applicationMap.put("appName", application.getName());
        applicationMap.put("version", ConfigProperty.APPLICATION_VERSION.getValue());
        if (application.getContextPath() != null) {
            applicationMap.put("contextPath", application.getContextPath());
        }
        if (application.getArtifact() != null) {
            applicationMap.put("appVersion", application.getArtifact().getVersion());
        }
        return applicationMap;
    }

    /**
     * The console value is used as given. A console ending in "/" produces "//api/application".
     */
    private String buildApplicationUrl(String console) {
        return String.format("%s/api/application", console);
    }

}
