/*
 * Talks to the console's public API over HTTP to list applications, download one application's
 * findings and vulnerable libraries, filter them locally, and upload findings grouped by
 * application. Reads use a new ConsoleHttpClient per call with timeout value 10_000 and this
 * client's token, and fetch parses each JSON array reply into Vulnerability or Dependency entries
 * kept in cachedVulnerabilities. findAll and filterVulnerabilities reset that cache before
 * fetching, and setApplication clears it, so entries from one query do not carry into the next.
 * Uploads instead go through ConsoleConnectionManager's shared DEFAULT_EXPANDED client, after
 * building one SecurityThreats per application name.
 */
package org.velriren.ee.commons.client;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lib.com.fasterxml.jackson.core.JsonParseException;
import lib.com.fasterxml.jackson.core.type.TypeReference;
import lib.com.fasterxml.jackson.databind.ObjectMapper;

import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.DefaultSecurityThreatsFacade;
import org.velriren.ee.commons.threat.SecurityThreats;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Client for the console public API. Each find call replaces the results in cachedVulnerabilities,
 * and setApplication clears them.
 */
public class ConsoleClient {

    /**
     * Stored without a trailing slash so that paths starting with "/public/api" can be appended
     * directly.
     */
    private final String baseUrl;

    private final String token;

    private String application;

    /**
     * Null when built with the three-argument constructor; only sendAll reads it, when it builds
     * the shared token.
     */
    private final String tenant;

    /**
     * Accumulator shared by consecutive fetch calls within one find call, e.g. findAll(filter)
     * adds findings first and libraries second into the same object.
     */
    private Vulnerabilities cachedVulnerabilities;

    @Deprecated
    public ConsoleClient(String baseUrl, String token, String tenant, String application) {
        this.baseUrl = baseUrl.endsWith("/")?baseUrl.substring(0, baseUrl.length()-1):baseUrl;
        this.token = token;
        this.tenant = tenant;
        this.application = application;
    }

    public ConsoleClient(String baseUrl, String token, String application) {
        this.baseUrl = baseUrl.endsWith("/")?baseUrl.substring(0, baseUrl.length()-1):baseUrl;
        this.token = token;
        this.tenant = null;
        this.application = application;
    }

    public void setApplication(String application) {
        this.application = application;
        // Dropping the cache keeps findings of the previous application out of the next fetch.
        cachedVulnerabilities = null;
    }

    /**
     * Returns true only when the applications endpoint answers with a non-empty body; an
     * IOException is printed and yields false, while runtime exceptions still propagate.
     */
    public boolean ping() {
        final String testUrl = this.baseUrl + "/public/api/applications";
        final HttpClient client = new ConsoleHttpClient(HttpClient.charset, 10_000);
        client.setSecurityToken(this.token);
        try {
            String response = null;
            response = client.processRequest(testUrl, HttpMethod.GET, "");
            return response != null && response.length() > 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public List<String> getApplications() {
        List<String> list = null;
        final String testUrl = this.baseUrl + "/public/api/applications";
        final HttpClient client = new ConsoleHttpClient(HttpClient.charset, 10_000);
        client.setSecurityToken(this.token);
        try {
            String response = client.processRequest(testUrl, HttpMethod.GET, "");
            final ObjectMapper mapper = new ObjectMapper();
            // The reply must be a JSON array of objects; each element's "name" is cast to String,
            // so a non-string name throws ClassCastException.
            final Map<String, Object>[] parsed = mapper.readValue(response, new TypeReference<Map<String, Object>[]>() {
            });
            list = new ArrayList<>();
            for (final Map<String, Object> app : parsed) {
                list.add((String) app.get("name"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the request or parsing threw an IOException, otherwise a list that may be
        // empty.
        return list;
    }

    /**
     * A null requestType makes this a no-op; otherwise the JSON reply is appended to
     * cachedVulnerabilities, which is created only when it is still null.
     */
    private void fetch(final ConsoleVulnerabilityFilter filter, RequestType requestType) throws IOException {
        if (requestType != null) {
            final HttpClient client = new ConsoleHttpClient(HttpClient.charset, 10_000);
            client.setSecurityToken(this.token);
            final StringBuilder sb = new StringBuilder();
            // The application name is form-encoded, e.g. "My App" becomes "application=My+App".
            sb.append(this.baseUrl).append(requestType.getPath()).append("?").append("application=").append(URLEncoder.encode(this.application, "UTF-8"));
            // The state=UNRESOLVED parameter is sent only together with a non-empty filter query,
            // so fetch(null, ...) asks for findings in every state.
            if (filter != null && !filter.toQueryString().isEmpty()) {
                sb.append("&").append(filter.toQueryString()).append("&").append("state=").append(VulnerabilityStateValues.UNRESOLVED.name());
            }
            final String response = client.processRequest(sb.toString(), HttpMethod.GET, "");
            try {
                final ObjectMapper mapper = new ObjectMapper();
                final Map<String, Object>[] parsed = mapper.readValue(response, new TypeReference<Map<String, Object>[]>() {
                });
                // Reusing the cache here is what lets the second fetch of findAll(filter) add
                // libraries to the findings of the first.
                final Vulnerabilities tmpVulnerabilities = this.cachedVulnerabilities != null ? this.cachedVulnerabilities : new Vulnerabilities();
                for (final Map<String, Object> vul : parsed) {
                    // Every element must carry numeric "id" and "hash"; a missing one makes the
                    // Number cast or longValue call throw.
                    final long id = ((Number) vul.get("id")).longValue();
                    final long hash = ((Number) vul.get("hash")).longValue();
                    // Missing lineNumber defaults to -1 and missing score to 0, so an unscored
                    // finding passes only a filter with severity at most 0.
                    final int lineNumber = vul.get("lineNumber") != null ? ((Number) vul.get("lineNumber")).intValue() : -1;
                    final double score = vul.get("score") != null ? ((Number) vul.get("score")).doubleValue() : 0;
                    final String type = (String) vul.get("type");
                    // The "type" string decides the target list: library entries become Dependency
                    // objects, every other type, including null, becomes a Vulnerability.
                    if ("LIBRARY_WITH_KNOWN_VULNERABILITY".equals(type)) {
                        tmpVulnerabilities.dependencies.add(
                                new Dependency(this.application, (String) vul.get("cveNumber"), (String) vul.get("dependency"), (
                                        String) vul.get("description"), score, hash));
                    } else {
                        tmpVulnerabilities.vulnerabilities.add(
                                new Vulnerability(this.application, id, hash, type, score, (
                                        String) vul.get("origin"), (String) vul.get("url"), (
                                        String) vul.get("httpParameterName"), (
                                        String) vul.get("httpOriginalValue"), (String) vul.get("paramType"),
                                        (String) vul.get("taintedValue"), (String) vul.get("className"), lineNumber));
                    }
                }
                // Assigned only after every element parsed; a failure part-way leaves earlier
                // additions in a reused cache object but no new object installed.
                this.cachedVulnerabilities = tmpVulnerabilities;
            } catch (JsonParseException e) {
                // Only JSON syntax errors are wrapped here with the URL and raw reply; other
                // IOExceptions, such as mapping errors, propagate unchanged.
                throw new RuntimeException("Error in url:" + sb.toString() + " parsing:" + response, e);
            }
        }
    }

    /**
     * Groups findings, attacks and library entries by application name, then posts one payload per
     * application that has threats; the flag returned is always false.
     */
    public boolean sendAll(final Vulnerabilities vulnerabilities) throws IOException {
        final Map<String, SecurityThreats> threatsMap = new HashMap<>();
        for (final Vulnerability vulnerability : vulnerabilities.getVulnerabilities()) {
            final SourceCodeVulnerability newVulnerability = new SourceCodeVulnerability(
                    null,
                    VulnerabilityOrigin.valueOf(vulnerability.getOrigin()),
                    VulnerabilityType.valueOf(vulnerability.getType()),
                    new RequestInfo(vulnerability.getUrl()),
                    vulnerability.getParameterName(),
                    vulnerability.getParameterValue(),
                    vulnerability.getParameterType() != null ? VulnerabilityOriginType.valueOf(vulnerability.getParameterType()) : null,
                    vulnerability.getTaintedValue(),
                    vulnerability.getClassName(),
                    vulnerability.getLineNumber(),
                    vulnerability.getScore(),
                    vulnerability.getHash()
            );
            threatsFor(threatsMap, vulnerability.getAppName()).addInfo(newVulnerability);
        }

        for (final Vulnerabilities.Attack attack : vulnerabilities.getAttacks()) {
            // The attack time is the moment of upload, not when the attack was recorded.
            final AttackLog attackLog = new AttackLog(new Date(),
                    attack.getType(),
                    attack.getUrl(),
                    attack.getParamName(),
                    attack.getParamValue(),
                    null,
                    null,
                    null,
                    null,
                    attack.getValidationRule(),
                    attack.getVulnerabilityHash());
            threatsFor(threatsMap, attack.getAppName()).addInfo(attackLog);
        }

        for (final Map.Entry<String, List<org.velriren.ee.commons.threat.Dependency>> entry : vulnerabilities.getODependencies().entrySet()) {
            for (final org.velriren.ee.commons.threat.Dependency dependency : entry.getValue()) {
                threatsFor(threatsMap, entry.getKey()).addInfo(dependency);
            }
        }

        final ObjectMapper mapper = new ObjectMapper();
        // The shared token combines this token and the tenant separated by a colon, so a null
        // tenant is joined as the text "null"; ConsoleConnectionManager applies it only to clients
        // it builds later or when flushClients runs.
        ConsoleConnectionManager.setToken(this.token + ":" + this.tenant);
        final String address = DefaultSecurityThreatsFacade.buildThreatsUrl(this.baseUrl);
        for (final Map.Entry<String, SecurityThreats> entry : threatsMap.entrySet()) {
            SecurityThreats threats = entry.getValue();
            if (threats != null && threats.hasThreats()) {
                final String data = mapper.writeValueAsString(DefaultSecurityThreatsFacade.prepareDataToSubmit(entry.getKey(), 
                																			threats, 
                																			System.currentTimeMillis(), 
                																			"0.0.0", 
                																			false, 
                																			new HashSet<>()));
                // Requests run one after another; an IOException for one application stops the
                // loop, so later applications are not sent.
                ConsoleConnectionManager.processRequest(ConsoleConnectionManager.ClientType.DEFAULT_EXPANDED, address, HttpMethod.POST, data);
            }
        }
        return false;
    }

    /**
     * Creates the per-application container on first use, so each name maps to exactly one
     * SecurityThreats.
     */
    private SecurityThreats threatsFor(final Map<String, SecurityThreats> threatsMap, final String app) {
        SecurityThreats securityThreats = threatsMap.get(app);
        if (securityThreats == null) {
            securityThreats = new SecurityThreats();
            threatsMap.put(app, securityThreats);
        }
        return securityThreats;
    }

    /**
     * Resets the cache and runs both queries with the same filter, returning the combined result;
     * it stays null only if no fetch ran.
     */
    public Vulnerabilities findAll(final ConsoleVulnerabilityFilter filter) throws IOException {
        this.cachedVulnerabilities = null;
        fetch(filter, RequestType.vulnerabilities);
        fetch(filter, RequestType.libraryWithKnowVulnerability);
        return this.cachedVulnerabilities;
    }

    /**
     * Queries findings only, without library entries and without any filter or state restriction.
     */
    public Vulnerabilities findAll() throws IOException {
        this.cachedVulnerabilities = null;
        fetch(null, RequestType.vulnerabilities);
        return this.cachedVulnerabilities;
    }

    public Vulnerabilities filterVulnerabilities(final VulnerabilityFilter filter) throws IOException {
        this.cachedVulnerabilities = null;
        fetch(null, RequestType.vulnerabilities);
        return filterVulnerabilities(this.cachedVulnerabilities, filter);
    }

    /**
     * Keeps entries whose score reaches filter.severity, whose type matches filter.type when set,
     * and whose hash is not ignored; e.g. severity 5 keeps score 5.0 but drops 4.9.
     */
    public static Vulnerabilities filterVulnerabilities(final Vulnerabilities vulnerabilities, final VulnerabilityFilter filter) {
        final Vulnerabilities traceFilteredVulnerabilities = new Vulnerabilities();
        for (final Vulnerability vul : vulnerabilities.vulnerabilities) {
            if (vul.getScore() >= filter.severity
                    && (filter.type == null || filter.type.equals(vul.getType()))
                    && !filter.getIgnoredHashes().contains(Long.toString(vul.getHash()))) {
                traceFilteredVulnerabilities.vulnerabilities.add(vul);
            }
        }

        for (final Dependency dep : vulnerabilities.getDependencies()) {
            if (dep.getScore() >= filter.severity
                    && (filter.type == null || filter.type.equals(VulnerabilityType.DEPENDENCY.toString()))
                    && !filter.getIgnoredHashes().contains(Long.toString(dep.getHash()))) {
                traceFilteredVulnerabilities.dependencies.add(dep);
            }
        }
        // Attacks are copied unfiltered.
        traceFilteredVulnerabilities.getAttacks().addAll(vulnerabilities.getAttacks());

        return traceFilteredVulnerabilities;
    }

    public static void main(String[] args) throws IOException {
        // Demonstration entry point: pings the console, ignores the result, then runs a filtered
        // query.
        final ConsoleClient consoleClient = new ConsoleClient("http://127.0.0.1:8888/hdiv-console-services", "YOUR_CONSOLE_TOKEN", "Tomcat", "APP-37");
        consoleClient.ping();

        consoleClient.findAll(ConsoleClient.ConsoleVulnerabilityFilter.createFilter(new Date(), new Date(), ""));
    }

    /**
     * Only UNRESOLVED is sent by this class, as the state query parameter.
     */
    enum VulnerabilityStateValues {RESOLVED, UNRESOLVED, IGNORED, IGNORED_ATTACK}
    /**
     * Constant names are used as-is in code; each carries the path appended to baseUrl.
     */
    enum RequestType {
        vulnerabilities("/public/api/vulnerabilities"),
        libraryWithKnowVulnerability("/public/api/vulnerableLibraries");

        String path;

        RequestType(String path) {
            this.path = path;
        }

        String getPath() {
            return this.path;
        }
    }

    /**
     * Optional query restrictions; a null date or an empty version is simply left out of the
     * query.
     */
    public static class ConsoleVulnerabilityFilter {
        final Date startDate;
        final Date endDate;
        final String applicationVersion;

        private ConsoleVulnerabilityFilter(final Date startDate, final Date endDate, final String applicationVersion) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.applicationVersion = applicationVersion;
        }

        public static ConsoleVulnerabilityFilter createFilter(final Date startDate, final Date endDate, final String applicationVersion) {
            return new ConsoleVulnerabilityFilter(startDate, endDate, applicationVersion);
        }

        /**
         * Joins the present parameters with '&', dates as epoch milliseconds; e.g. dates 1000 and
         * 2000 with version "1.0 b" give "startDate=1000&endDate=2000&applicationVersion=1.0+b".
         */
        protected String toQueryString() throws IOException {
            final StringBuilder queryString = new StringBuilder();

            if (startDate != null) {
                queryString.append("startDate=").append(startDate.getTime());
            }
            if (endDate != null) {
                // The separator is added only when an earlier parameter was written, so the result
                // never starts with '&'.
                queryString.append(queryString.length() > 0 ? "&" : "").append("endDate=").append(endDate.getTime());
            }
            if (applicationVersion != null && !applicationVersion.isEmpty()) {
                queryString.append(queryString.length() > 0 ? "&" : "").append("applicationVersion=").append(URLEncoder.encode(applicationVersion, "UTF-8"));
            }
            return queryString.toString();
        }
    }
}
