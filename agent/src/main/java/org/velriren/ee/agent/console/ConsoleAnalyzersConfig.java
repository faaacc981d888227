/*
 * Synchronizes analyzer configuration with a remote console. report POSTs the current local
 * configuration as JSON to a URL ending in the last local update date and lastConfigDate. It then
 * parses the JSON reply into a string map and saves it through the registry's
 * ConfigurationService. lastConfigDate is the only mutable state kept between calls: it starts at
 * the epoch, is updated by report, and is exposed through getLastConfigDate.
 */
package org.velriren.ee.agent.console;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lib.com.fasterxml.jackson.core.JsonParseException;
import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.core.type.TypeReference;
import lib.com.fasterxml.jackson.databind.JsonMappingException;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.agent.services.ConfigurationService;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.services.AnalyzersConfigFacade;
import org.velriren.ee.commons.app.services.HdivConfigFacade;
import org.velriren.ee.commons.client.BaseClient;
import org.velriren.ee.commons.client.ConsoleConnectionManager;
import org.velriren.ee.commons.client.HttpMethod;

public class ConsoleAnalyzersConfig implements AnalyzersConfigFacade, HdivConfigFacade {
    private static final Logger log = LoggerFactory.getLogger(AnalyzersConfigFacade.class.getSimpleName());
    private static final String URL = "/api/vulnerability-config/analyzersConfig/";
    private final ObjectMapper mapper = new ObjectMapper();
    private final String baseUrl;
    /**
     * Time zero until report sets it from a console reply or from a later local update.
     */
    private Date lastConfigDate = new Date(0);
    /**
     * Formats the two URL dates and also parses the console's LAST_ANALIZER_CONFIG_DATE_PARAM, so
     * the console must send that value in this same pattern.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSSZ");

    public ConsoleAnalyzersConfig(String devToolUrl) {
        baseUrl = devToolUrl + URL;
    }

    private String fetchConsoleConfig() {
        try {
            // Uses the no-cache client; JSON or I/O errors end in a debug log and a null return.
            return ConsoleConnectionManager.processRequest(ConsoleConnectionManager.ClientType.NO_CACHE,
                    buildRequestUrl(configService().getLastLocalUpdate(), lastConfigDate), HttpMethod.POST,
                    currentConfigJson()
            );
        } catch (JsonProcessingException e) {
            log.debug("Error processing AnalyzersConfig json", e);
        } catch (IOException e) {
            // If BaseClient.connectionError yields an exception, only its message is logged;
            // otherwise the full IOException is logged.
            Exception connectionError = BaseClient.connectionError(e);
            if (connectionError != null) {
                log.debug("Error making AnalyzersConfig request, connection error:{}", connectionError.getMessage());
            } else {
                log.debug("Error making AnalyzersConfig request", e);
            }
        }

        return null;
    }

    @Override
    public void report() {
        log.info("Reading vulnerability config from the console.");
        try {
            String response = fetchConsoleConfig();
            Map<String, String> newConfig = parseConfig(response);
            // Taken before the reply is inspected, so it can serve as lastConfigDate when the
            // reply carries no usable date.
            Date receivedConfigDate = new Date();
            if (newConfig != null && !newConfig.isEmpty()) {

                // A missing or unparseable date in the reply falls back to the receive time; the
                // date entry itself is still saved with the rest of the map.
                if (newConfig.containsKey("LAST_ANALIZER_CONFIG_DATE_PARAM")) {
                    try {
                        lastConfigDate = dateFormat.parse(newConfig.get("LAST_ANALIZER_CONFIG_DATE_PARAM"));
                    } catch (ParseException e) {
                        lastConfigDate = receivedConfigDate;
                    }
                } else {
                    lastConfigDate = receivedConfigDate;
                }
                saveConfig(newConfig);
            } else {
                // On an empty or failed reply, lastConfigDate can only be raised, and only to the
                // last local update time when that is later.
                if (configService().getLastLocalUpdate().after(lastConfigDate)) {
                    lastConfigDate = configService().getLastLocalUpdate();
                }
            }
        } catch (IOException exc) {
        }
    }

    @SuppressWarnings("unchecked")
    protected Map<String, String> parseConfig(String response) throws IOException {
        try {
            // A null response, which fetchConsoleConfig returns on errors, or blank text yields an
            // empty map, which report treats as no new config.
            if (!StringUtils.hasText(response)) {
                return Collections.emptyMap();
            }
            Map<String, Object> configMap = mapper.readValue(
                    response, new TypeReference<Map<String, Object>>() {
                    });
            Map<String, String> result = new HashMap<String, String>();

            // Values are flattened with String.valueOf, so numbers and nested objects become their
            // toString text and a JSON null becomes the string "null".
            for (Map.Entry<String, Object> entry : configMap.entrySet()) {
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
            return result;
        } catch (JsonParseException e) {
            // Parse failures log the raw response and surface as IOException, which report catches
            // and ignores.
            log.error("Error parsing response:" + response);
            throw new IOException(e);
        } catch (JsonMappingException e) {
            log.error("Error parsing response:" + response);
            throw new IOException(e);
        } catch (IOException e) {
            throw new IOException(e);
        }
    }

    private ConfigurationService configService() {
        return ServiceRegistryFactory.get().getService(ConfigurationService.class);
    }

    protected void saveConfig(Map<String, String> config) {
        configService().saveConfig(config);
    }

    protected String currentConfigJson() throws JsonProcessingException {
        Map<String, String> config = configService().getConfig();
        return mapper.writeValueAsString(config);
    }

    protected String buildRequestUrl(Date localDate, Date remoteDate) {
        return baseUrl + dateFormat.format(localDate) + "/" + dateFormat.format(remoteDate);
    }

    @Override
    public Date getLastConfigDate() {
        return lastConfigDate;
    }

}
