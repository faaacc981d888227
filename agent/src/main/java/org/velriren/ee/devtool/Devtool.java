/*
 * Renders the HTML developer toolbar plus the blocked-attack and captcha pages. Static setup loads
 * optional override templates from the config directory, reads one license feature and probes two
 * local ports. Any failure there leaves the defaults in place. An instance wraps one configuration
 * of per-request data records: generateToolbar picks a toolbar template, and fillToolbar flattens
 * the records into parallel lists. addSummary and addHttpCalls then render each section by copying
 * a fragment template per item and joining the rendered HTML into one variable. getDevToolData
 * instead routes a path to a fixed chain of servlet handlers.
 */
package org.velriren.ee.devtool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import lib.com.fasterxml.jackson.core.JsonParser;
import lib.com.fasterxml.jackson.databind.JsonNode;
import lib.com.fasterxml.jackson.databind.ObjectMapper;
import lib.com.fasterxml.jackson.databind.node.ArrayNode;
import lib.com.fasterxml.jackson.databind.node.ContainerNode;
import lib.com.fasterxml.jackson.databind.node.ObjectNode;
import lib.com.fasterxml.jackson.databind.node.TextNode;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.TextEscaper;
import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.ValidationInfo;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.threat.SQLQuery;
import org.velriren.ee.commons.threat.SeverityLevel;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.threat.VulnerableDependency;
import org.velriren.ee.devtool.configpage.ConfigurationHandler;
import org.velriren.ee.devtool.configpage.ControlServlet;
import org.velriren.ee.devtool.configpage.DevtoolServlet;
import org.velriren.ee.devtool.configpage.SensitiveServlet;
import org.velriren.ee.devtool.configpage.StaticServlet;
import org.velriren.ee.devtool.text.TextFormatter;
import org.velriren.ee.license.LicensedFeatures;
import org.velriren.ee.license.ProductLicense;

/**
 * Static state (override templates, license flag, port-probe flags) is set once during class
 * initialization and shared by every instance; instance state is only the configuration and its
 * record list.
 */
public class Devtool {


    /**
     * Local port probed once at class load; a 200 reply to /ping sets eclipseDetected, which turns
     * on the eclipse link block on vulnerability rows that carry a class name.
     */
    private static final int eclipsePort = 18795;
    /**
     * Probed the same way as eclipsePort; its result sets ideaDetected, which enables the idea
     * link block.
     */
    private static final int ideaPort = 18785;
    private static final String NO_VULNERABILITIES_MESSAGE = "There are no vulnerabilities.";
    private static final String NO_QUERIES_MESSAGE = "There are no queries.";
    /**
     * Column width passed to TextFormatter.wrap for SQL text and dependency descriptions, with
     * "<br>" as the inserted break.
     */
    private static final int LINE_WRAP_WIDTH = 80;

    /**
     * getDevToolData tries these in list order and returns the first non-null result, so an
     * earlier provider takes precedence over later ones for any path it answers.
     */
    private static final List<DevtoolServlet> providers = Arrays.asList(
            new StaticServlet(), new ConfigurationHandler(), new ControlServlet(), new SensitiveServlet()
    );

    /**
     * Read once at class load, so changing the property afterwards does not change whether
     * addQueries enables the queries block.
     */
    private static final boolean TRACE_QUERIES_ENABLED = ConfigProperty.TRACE_QUERIES.isEnabled();
    private final List<DevtoolData> devtoolData;
    private final DevTool.Configuration configuration;
    private final ObjectMapper objectMapper;
    /**
     * Package-visible and written only by the static block; stays false when the license lookup
     * throws, since the probes then never run.
     */
    static boolean eclipseDetected = false;
    static boolean ideaDetected = false;
    /**
     * False unless the license lookup succeeds and reports the feature; addAttacks uses it as the
     * starting value for showing rule names.
     */
    private static boolean advancedConfigLicensed;
    /**
     * True only when the configuration holds exactly one record and its URI is null;
     * generateToolbar then uses the minimal toolbar.
     */
    private boolean singleUnknownUri = false;
    /**
     * Null when the config-dir file is missing or its read fails; getAttackHtml and getCaptchaHtml
     * then fall back to the bundled HTML.
     */
    private static String attackTemplate;
    private static String captchaTemplate;

    static {
        // Failures are swallowed: if reading attack.html throws, captcha.html is not attempted, so
        // both keep null and the bundled pages are used.
        try {
            attackTemplate = readConfigFile("attack.html");
            captchaTemplate = readConfigFile("captcha.html");
        } catch (Exception ignore) {
        }

        // Kept in a separate try so a template failure cannot skip the license check; a license
        // failure, though, skips both port probes and leaves both flags false.
        try {
            advancedConfigLicensed = MainConfig.getProductLicense().hasFeature(LicensedFeatures.ADVANCED_AGENT_CONFIG);
            eclipseDetected = isPingable(eclipsePort);
            ideaDetected = isPingable(ideaPort);
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns the file's whole contents as a string, or null when the file does not exist; the
     * stream is closed in finally even when the read throws, and that exception reaches the static
     * block.
     */
    private static String readConfigFile(String name) throws IOException {
        File file = ConfigProperty.fileOnConfigDir(name);
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            try {
                return IOUtils.toString(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
        } else {
            return null;
        }
    }

    /**
     * Shares the configuration's record list rather than copying it; fillToolbar later reads the
     * records in order, and addSummary sorts the lists built from them.
     */
    public Devtool(DevTool.Configuration configuration) {
        this.devtoolData = configuration.devtoolData;
        this.configuration = configuration;
        // Example: a single record with a null URI gives true; an empty list or two records gives
        // false, whatever their URIs.
        this.singleUnknownUri = devtoolData.size() == 1 && devtoolData.get(0).getUri() == null;
        objectMapper = new ObjectMapper();
        // Lenient parsing lets toPrettyJson read validation bodies containing raw control
        // characters or backslash escapes of any character instead of falling into its error
        // branch.
        objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
        objectMapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
    }

    /**
     * Returns the first non-null content produced by the providers for this path, or null when
     * none of them handles it.
     */
    public static String getDevToolData(String path, DevTool.Configuration configuration) {
        for (DevtoolServlet dataProvider : providers) {
            String content = dataProvider.dispatch(path, configuration);
            if (content != null) {
                return content;
            }
        }
        return null;
    }

    /**
     * A config-dir attack.html loaded at class init overrides the bundled page.
     */
    private static String getAttackHtml() {
        if (attackTemplate != null) {
            return attackTemplate;
        }

        return DevtoolUtils.readHtmlFile("hdivError.html");
    }

    /**
     * Default attack page: title "Attack Blocked" and a back value of 1.
     */
    public static String generateAttack(String contextPath) {
        return generateAttack(contextPath, "Attack Blocked", 1);
    }

    /**
     * Reuses the attack page layout with a different title and the caller's back value.
     */
    public static String generateCaptchaAccepted(String contextPath, int back) {
        return generateAttack(contextPath, "Captcha Accepted", back);
    }

    /**
     * contextPath is filled only when the template declares it, because an override template may
     * leave it out; title and back are always set, with back written as a decimal string.
     */
    public static String generateAttack(String contextPath, String title, int back) {
        HtmlTemplate template = DevtoolUtils.templator(getAttackHtml());
        if (template.hasVariable("contextPath")) {
            template.set("contextPath", contextPath);
        }

        template.set("title", title);
        template.set("back", Integer.toString(back));

        return template.render();
    }

    /**
     * Same override-then-bundled choice as getAttackHtml, for the captcha page.
     */
    private static String getCaptchaHtml() {
        if (captchaTemplate != null) {
            return captchaTemplate;
        }

        return DevtoolUtils.readHtmlFile("hdivCaptcha.html");
    }

    public static String generateCaptcha(String captcha, String captchaParam, int tryNumber) {
        HtmlTemplate template = DevtoolUtils.templator(getCaptchaHtml());
        template.set("captcha", captcha);
        template.set("captchaParam", captchaParam);
        // Pre-increment on the local parameter, so the page carries the next attempt number: a
        // caller passing 0 renders 1; the caller's value is unchanged.
        template.set("tryNumber", ++tryNumber);

        return template.render();
    }

    public String generateToolbar() {
        // Template choice: minimal when the single record has no URI, otherwise full or compact
        // according to configuration.fullBar.
        final HtmlTemplate template = DevtoolUtils.templator(singleUnknownUri ? DevtoolUtils.minimalToolbar : configuration.fullBar ? DevtoolUtils.fullToolbar : DevtoolUtils.compactToolbar);
        fillToolbar(template);
        return template.render();
    }

    /**
     * Collects every record's data into parallel lists (index i of methods, uris, times,
     * ajaxFlags, statusCodes, validationInfos and ids all describe record i), then fills global
     * variables and the license- and config-dependent blocks. Vulnerabilities, dependencies,
     * queries and attack logs are merged across records rather than kept per record.
     */
    private void fillToolbar(final HtmlTemplate template) {
        final List<String> methods = new ArrayList<String>();
        final List<String> uris = new ArrayList<String>();
        final List<SQLQuery> queries = new ArrayList<SQLQuery>(2);
        final List<SourceCodeVulnerability> vulnerabilities = new ArrayList<SourceCodeVulnerability>();
        final List<AttackLog> attackLogs = new ArrayList<AttackLog>();
        final List<VulnerableDependency> dependencies = new ArrayList<VulnerableDependency>();
        final List<Long> times = new ArrayList<Long>();
        final List<Boolean> ajaxFlags = new ArrayList<Boolean>();
        final List<Integer> statusCodes = new ArrayList<Integer>();
        final List<List<ValidationInfo>> validationInfos = new ArrayList<List<ValidationInfo>>();
        List<UUID> ids = new ArrayList<UUID>();
        // Stays true for an empty record list; otherwise the loop overwrites it each pass, so only
        // the last record's URI decides it.
        boolean singleDevtoolData = true;

        final ProductLicense.LicenseStatus detectionStatus = configuration.getDetectionStatus();
        final ProductLicense.LicenseStatus protectionStatus = configuration.getProtectionStatus();

        for (int i = 0; i < devtoolData.size(); i++) {
            DevtoolData devtool = devtoolData.get(i);
            methods.add(devtool.getMethod());
            // Example: records with URIs [a, null] end with false; [null, a] end with true.
            singleDevtoolData = (devtool.getUri() != null);
            uris.add(devtool.getUri());
            vulnerabilities.addAll(devtool.getVulnerabilities());
            dependencies.addAll(devtool.getVulnerableDependencies());
            // Elapsed value is the difference of the two getTime() results; a record with no end
            // date contributes 0 to the row and the total.
            if (devtool.getEndRequestDate() != null) {
                times.add(devtool.getEndRequestDate().getTime() - devtool.getInitialRequestDate().getTime());
            } else {
                times.add(0L);
            }
            ajaxFlags.add(devtool.isAjaxRequest());
            statusCodes.add(devtool.getStatusCode());
            queries.addAll(devtool.getSQLQueries());
            validationInfos.add(devtool.getValidationInfo());
            attackLogs.addAll(devtool.getAttackLogs());
            ids.add(devtool.getId());
        }

        // Keeps only the first 200 merged queries, dropping from the tail; addSummary shows any
        // remaining count of exactly 200 as "200+".
        while (queries.size() > 200) {
            queries.remove(queries.size() - 1);
        }

        // Shows "unlock" when remote config is enabled, otherwise "lock".
        template.set("locked", ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled() ? "unlock" : "lock");
        template.set("version", getVersion());
        template.set("devtool-url", configuration.contextPath + "/" + "hdiv-devtool");
        template.set("allow-popstate", ConfigProperty.TOOLBAR_DELETE_ON_LOCATION_CHANGE.isEnabled());
        template.set("xhr-header", ConfigProperty.TOOLBAR_ADD_XHR_HEADER.isEnabled());

        // These variables exist only in the full toolbar; one colour variable is set per
        // SeverityLevel constant, named by its lowercased name, e.g. "severity-level-color-high".
        if (configuration.fullBar) {
            template.set("toolbarIframeDetection", ConfigProperty.TOOLBAR_IFRAME_DETECTION.isEnabled());
            for (SeverityLevel severity : SeverityLevel.values()) {
                template.set("severity-level-color-" + severity.name().toLowerCase(), severity.getColor());
            }
        }

        // When the last record has no URI, queries are passed as null, so numQueries becomes 0 and
        // addQueries sets nothing.
        addSummary(template, vulnerabilities, attackLogs, dependencies, singleDevtoolData ? queries : null);

        // The dependencies block, like the detection block below, appears only when detection is
        // ENABLED; UNLICENSED or DISABLED hide it.
        if (detectionStatus == ProductLicense.LicenseStatus.ENABLED) {
            template.enable("dependencies");
        }

        // Per-request rows are shown only when the last record has a URI, matching the queries
        // decision above.
        if (singleDevtoolData) {
            addHttpCalls(template, ids, times, uris, methods, ajaxFlags, statusCodes, validationInfos);
            template.enable("httpCalls");
        }

        final int vulnerabilitiesSize = vulnerabilities.size();
        // Plural only above one: counts 0 and 1 give "vulnerability", 2 gives "vulnerabilities".
        // numVulnerabilities gets the same value addSummary set.
        template.set("vulnerabilitiesName", vulnerabilitiesSize > 1 ? "vulnerabilities" : "vulnerability");
        template.set("numVulnerabilities", vulnerabilitiesSize);
        // Alerts need at least one vulnerability, alerts switched on in the configuration and
        // detection ENABLED.
        if (vulnerabilitiesSize != 0 && configuration.alerts && detectionStatus == ProductLicense.LicenseStatus.ENABLED) {
            template.enable("blockAlerts");
        }

        // A free-license count of -1 is shown as "unlimited"; otherwise the number itself is
        // shown, e.g. 3 becomes "3".
        if (configuration.appName != null && detectionStatus == ProductLicense.LicenseStatus.UNLICENSED) {
            int freeLicenses = configuration.productLicense.getFreeAppLicenses();
            template.set("appLicensesFree", freeLicenses == -1 ? "unlimited" : String.valueOf(freeLicenses));
            template.enable("blockLicenseApp");
        }

        if (protectionStatus == ProductLicense.LicenseStatus.UNLICENSED) {
            int freeLicenses = configuration.productLicense.getFreeInstanceLicenses();
            template.set("instanceLicensesFree", freeLicenses == -1 ? "unlimited" : String.valueOf(freeLicenses));
            template.enable("blockLicenseInstance");
        }

        if (configuration.controls) {
            template.enable("controls");
        }

        // Protection shows for both ENABLED and UNLICENSED; only DISABLED hides it.
        if (protectionStatus != ProductLicense.LicenseStatus.DISABLED) {
            template.enable("protection");
        }

        if (detectionStatus == ProductLicense.LicenseStatus.ENABLED) {
            template.enable("detection");
        }
    }

    /**
     * Walks the parallel lists by index, rendering fragment 6 once per request, and sets
     * totalTime, the concatenated rows as times, and timeNum as the row count. All lists must have
     * at least times.size() entries, since each is read with the same index.
     */
    private void addHttpCalls(HtmlTemplate template, List<UUID> ids, List<Long> times, List<String> uris, List<String> methods, List<Boolean> ajaxFlags, List<Integer> statusCodes, List<List<ValidationInfo>> validationInfos) {
        StringBuilder timesStringBuilder = new StringBuilder(128);
        HtmlTemplate httpCallTemplate = DevtoolUtils.fragmentTemplate(6);
        long total = 0;
        for (int i = 0; i < times.size(); i++) {
            Long value = times.get(i);
            String uri = uris.get(i);
            String method = methods.get(i);
            int statusCode = statusCodes.get(i);
            List<ValidationInfo> validationInfo = validationInfos.get(i);
            boolean block = ajaxFlags.get(i);
            // Each row works on a copy taken from the template held after the previous iteration,
            // which is then filled, rendered and appended.
            httpCallTemplate = httpCallTemplate.copy();
            httpCallTemplate.set("id", ids.get(i));
            httpCallTemplate.set("value", value);
            // A record may carry several validation entries; each one can set its own body
            // variable and block on this row's template.
            for (ValidationInfo info : validationInfo) {
                addValidationBodies(info, httpCallTemplate);
            }
            if (block) {
                httpCallTemplate.enable("ajax");
            }
            // A null URI is passed through unescaped as null; any other URI goes through
            // TextEscaper first.
            httpCallTemplate.set("uri", uri != null ? TextEscaper.escape(uri) : uri);
            httpCallTemplate.enableVariant("method", method);
            // Status colour: 400–499 orange, 500 and above red, anything else green, e.g. 302 and
            // 0 are green, 404 orange, 503 red.
            String statusColor = "green";
            if (statusCode >= 400 && statusCode < 500) {
                statusColor = "orange";
            } else if (statusCode >= 500) {
                statusColor = "red";
            }
            httpCallTemplate.set("status-color", statusColor);
            httpCallTemplate.set("status-code", statusCode);
            // blockEnd is enabled on every row except the last.
            if (i < uris.size() - 1) {
                httpCallTemplate.enable("blockEnd");
            }
            timesStringBuilder.append(httpCallTemplate.render());
            // Sums unboxed elapsed values, e.g. rows 120 and 0 give totalTime 120.
            total += value;
        }
        template.set("totalTime", total);
        template.set("times", timesStringBuilder);
        template.set("timeNum", times.size());
        // The highlight block is tied to the sensitive-data recording property, read on each call.
        if (ConfigProperty.SENSITIVE_DATA_RECORDING.isEnabled()) {
            template.enable("highlight");
        }
    }

    /**
     * encodeDetails may first replace the body of a PARAMS or PATH_VARIABLES entry; any entry that
     * then has a body is rendered as annotated JSON. The variable name comes from the lowercased
     * type, e.g. PARAMS sets "paramsBody" and enables "params".
     */
    private void addValidationBodies(ValidationInfo validationInfo, HtmlTemplate httpCallTemplate) {
        encodeDetails(validationInfo, ValidationInfo.InfoType.PARAMS);
        encodeDetails(validationInfo, ValidationInfo.InfoType.PATH_VARIABLES);
        if (validationInfo.getBody() != null) {
            String displayName = validationInfo.getType().name().toLowerCase();
            String pretty = toPrettyJson(validationInfo);
            httpCallTemplate.set(displayName + "Body", pretty);
            httpCallTemplate.enable(displayName);
        }
    }

    /**
     * Only acts when the entry's type matches and it has details; it then builds a JSON object
     * text from the field details and stores it as the body, replacing any earlier one. Values map
     * as: null or empty gives "", one value gives that value escaped, several give the escaped
     * values joined by List.toString inside quotes, e.g. a and b give "[a, b]".
     */
    private void encodeDetails(ValidationInfo validationInfo, ValidationInfo.InfoType type) {
        if (validationInfo.getType() == type && !validationInfo.getDetails().isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            boolean first = true;
            stringBuilder.append("{");
            for (ValidationInfo.FieldDetails details : validationInfo.getDetails().values()) {
                // Comma goes before every field but the first, so two fields produce {"a":
                // "1","b": "2"}.
                if (!first) stringBuilder.append(',');
                first = false;

                stringBuilder.append("\"").append(TextEscaper.escape(details.getFieldName())).append("\": ");
                String[] value = details.getValue();
                if (value == null || value.length == 0) {
                    stringBuilder.append("\"\"");
                } else if (value.length == 1) {
                    String escapedName = TextEscaper.escape(value[0]);
                    stringBuilder.append("\"").append(escapedName).append("\"");
                } else {
                    for (int i = 0; i < value.length; i++) {
                        // Escapes in place, so the value array held by the field details keeps the
                        // escaped strings after this call.
                        value[i] = TextEscaper.escape(value[i]);
                    }
                    stringBuilder.append("\"").append(Arrays.asList(value)).append("\"");
                }
            }
            stringBuilder.append("}");
            validationInfo.setBody(stringBuilder.toString());
        }
    }

    /**
     * Parses the body, rebuilds it into a new tree whose keys carry marker-wrapped annotations
     * from the field details, pretty-prints it and then turns the markers into HTML tags. On a
     * parse or write error it prints the body and stack trace to standard output and returns
     * "Error:" followed by the exception message.
     */
    private String toPrettyJson(ValidationInfo validationInfo) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder titleStringBuilder = new StringBuilder();
            JsonNode json = objectMapper.readTree(validationInfo.getBody());
            // PARAMS and PATH_VARIABLES bodies were escaped value by value in encodeDetails, so
            // only other types are escaped here; escaping both would escape those values twice.
            if (validationInfo.getType() != ValidationInfo.InfoType.PARAMS && validationInfo.getType() != ValidationInfo.InfoType.PATH_VARIABLES) {
                json = escapeNode(json);
            }

            Map<String, ValidationInfo.FieldDetails> details = validationInfo.getDetails();
            ContainerNode newJson;
            // A top-level array gets one new object per element, each filled with an empty path
            // prefix, so element fields are looked up by their bare names.
            if (json.isArray()) {
                ArrayNode arrayNode = new ArrayNode(null);
                newJson = arrayNode;
                for (JsonNode jsonNode : json) {
                    ObjectNode item = new ObjectNode(null);
                    arrayNode.add(item);
                    fillJsonNode(stringBuilder, titleStringBuilder, "", details, jsonNode, item);
                }
            } else {
                ObjectNode objectNode = new ObjectNode(null);
                newJson = objectNode;
                fillJsonNode(stringBuilder, titleStringBuilder, "", details, json, objectNode);
            }

            // Marker pairs become tags: __KO__ and --KO-- wrap a failed field's name in an
            // underline, __RQ__ and --RQ-- wrap the required star in italics.
            String s = objectMapper.writer().withDefaultPrettyPrinter().writeValueAsString(newJson)
                    .replace("__KO__", "<u>").replace("--KO--", "</u>")
                    .replace("__RQ__", "<i>").replace("--RQ--", "</i>");

            // Each validation type's markers become a span with a colour class from that type; the
            // closing marker goes through replaceAll, so the type text there is used as a regular
            // expression.
            for (ValidationInfo.ValidationType type : ValidationInfo.ValidationType.values()) {
                s = s
                        .replace("__" + type + "__", "<span class=\"hdiv-toolbar-status hdiv-toolbar-status-" + type.getColor() + "\">")
                        .replaceAll("--" + type + "--", "</span>");
            }

            return s;
        } catch (IOException e) {
            System.out.println(validationInfo.getBody());
            e.printStackTrace();
            return "Error:" + e.getMessage();
        }
    }

    /**
     * Copies each field of node into target. A field whose dotted path (parent + name) has
     * FieldDetails gets an annotated key and its value copied unchanged; other objects and arrays
     * are rebuilt recursively with the path extended by "name." or by "name[i]."; scalars are
     * copied as they are. The two builders are shared scratch space across all recursive calls.
     */
    private void fillJsonNode(StringBuilder stringBuilder, StringBuilder titleStringBuilder, String parent, Map<String, ValidationInfo.FieldDetails> details, JsonNode node, ObjectNode target) {
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            String name = entry.getKey();
            JsonNode value = entry.getValue();
            // Paths look like "address.city" or "items[0].price", matching how details keys are
            // written.
            ValidationInfo.FieldDetails fieldDetails = details.get(parent + name);
            if (fieldDetails != null) {
                // The shared buffers are reset before each annotated key and fully consumed into
                // it before any recursion, so nested calls never see stale content.
                stringBuilder.setLength(0);
                stringBuilder.append(name);
                if (!fieldDetails.isOk()) {
                    // Example for field age, failed, required, type T: the key becomes
                    // "__T____KO__age--KO--__RQ__*--RQ----T--", then gets the abbr wrapper
                    // prefixed and "</abbr>" appended.
                    stringBuilder.insert(0, "__KO__");
                    stringBuilder.append("--KO--");
                }

                if (fieldDetails.isRequired()) {
                    stringBuilder.append("__RQ__*--RQ--");
                }

                stringBuilder.insert(0, "__" + fieldDetails.getValidationType() + "__");
                stringBuilder.append("--" + fieldDetails.getValidationType() + "--");

                titleStringBuilder.setLength(0);
                titleStringBuilder.append("<abbr title='");
                if (!fieldDetails.isOk()) {
                    titleStringBuilder.append("****ERROR**** ");
                }
                titleStringBuilder.append("Required:").append(fieldDetails.isRequired() ? "Yes " : "No ");
                titleStringBuilder.append("ValidationType:" + fieldDetails.getValidationType().getDisplayName().toLowerCase()).append(" ");
                if (fieldDetails.getValues() != null) {
                    String values = fieldDetails.getValues();
                    // Long value lists are cut to 100 characters: the first 96 plus "...]".
                    if (values.length() > 100) {
                        values = values.substring(0, 96) + "...]";
                    }
                    titleStringBuilder.append("Values:" + values);
                }
                titleStringBuilder.append("'>");

                stringBuilder.insert(0, titleStringBuilder.toString());
                stringBuilder.append("</abbr>");

                // The original value is attached under the annotated key without recursion, so
                // fields nested under an annotated field are not annotated themselves.
                target.set(stringBuilder.toString(), value);
            } else {
                if (value.isValueNode()) {
                    target.set(name, value);
                } else {
                    if (value.isArray()) {
                        ArrayNode arrayNode = new ArrayNode(null);
                        target.set(name, arrayNode);
                        int i = 0;
                        for (JsonNode element : value) {
                            ObjectNode item = new ObjectNode(null);
                            arrayNode.add(item);
                            // Array elements use "[*]" when any details key starts with the array
                            // path plus "[*].", otherwise their index; e.g. with a details key
                            // "items[*].id" every element looks up "items[*].id".
                            fillJsonNode(stringBuilder, titleStringBuilder, parent + name + "[" + (hasWildcardEntries(parent + name, details) ? "*" : Integer.toString(i)) + "].", details, element, item);
                            i++;
                        }
                    } else {
                        ObjectNode arrayNode = new ObjectNode(null);
                        target.set(name, arrayNode);
                        fillJsonNode(stringBuilder, titleStringBuilder, parent + name + ".", details, value, arrayNode);
                    }
                }
            }
        }
    }

    /**
     * Returns a rebuilt tree with every text value and every object key passed through
     * TextEscaper; numbers, booleans and nulls are returned as the same node.
     */
    private JsonNode escapeNode(JsonNode node) {
        if (node.isTextual()) {
            return new TextNode(TextEscaper.escape(node.asText()));
        }
        if (node.isArray()) {
            ArrayNode arrayNode = new ArrayNode(null);
            for (JsonNode element : node) {
                arrayNode.add(escapeNode(element));
            }
            return arrayNode;
        }
        if (node.isObject()) {
            ObjectNode objectNode = new ObjectNode(null);
            Iterator<Map.Entry<String, JsonNode>> it = node.fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> entry = it.next();
                objectNode.set(TextEscaper.escape(entry.getKey()), escapeNode(entry.getValue()));
            }
            return objectNode;
        }
        return node;
    }

    /**
     * Linear scan of the details keys; true when any key starts with name + "[*].", e.g. "items"
     * matches "items[*].price" but not "items[0].price". It runs once per array element in
     * fillJsonNode.
     */
    private boolean hasWildcardEntries(String name, Map<String, ValidationInfo.FieldDetails> details) {
        for (String key : details.keySet()) {
            if (key.startsWith(name + "[*].")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the caller's vulnerability and dependency lists in place, groups dependencies by CVE
     * number, sets the four counts, then renders queries, vulnerabilities, attacks and
     * dependencies into their variables.
     */
    private void addSummary(HtmlTemplate template, List<SourceCodeVulnerability> vulnerabilities, List<AttackLog> attackLogs, List<VulnerableDependency> dependencies, List<SQLQuery> queries) {
        Collections.sort(vulnerabilities, new Comparator<SourceCodeVulnerability>() {
            @Override
            public int compare(SourceCodeVulnerability vulnerability1, SourceCodeVulnerability vulnerability2) {
                // Orders by score, highest first, with the difference scaled by 1000, plus the
                // difference of the lowercased first characters of the type display names, cast to
                // int; line number breaks ties. Example: scores 7.5 and 7.0 give -500, so the 7.5
                // entry comes first; equal scores with names starting P and S give 112 - 115 = -3,
                // so P comes first.
                double snd = scoreDelta(vulnerability1, vulnerability2) + typeRank(vulnerability1) - typeRank(vulnerability2);

                if (snd != 0) {
                    return (int) snd;
                }
                return vulnerability1.getLineNumber() - vulnerability2.getLineNumber();
            }

            private int typeRank(SourceCodeVulnerability s) {
                return Character.toLowerCase(s.getType().getDisplayName().charAt(0));
            }

            private double scoreDelta(SourceCodeVulnerability s1, SourceCodeVulnerability s2) {
                return (s2.getScore() - s1.getScore()) * 1000.0;
            }
        });

        Collections.sort(dependencies, new Comparator<VulnerableDependency>() {
            @Override
            public int compare(VulnerableDependency dependency1, VulnerableDependency dependency2) {
                // Highest CVSS first; the difference is scaled by 1000 and truncated, so scores
                // closer than 0.001 compare as equal and keep their existing order.
                return (int) ((dependency2.getCvssScore() - dependency1.getCvssScore()) * 1000);
            }
        });

        // LinkedHashMap keeps first-seen order, so CVE groups stay ordered by their highest score
        // and each group's list starts with its highest-scored entry.
        Map<String, List<VulnerableDependency>> cveMap = new LinkedHashMap<String, List<VulnerableDependency>>();
        for (VulnerableDependency dependency : dependencies) {

            List<VulnerableDependency> existing = cveMap.get(dependency.getCveNumber());
            if (existing == null) {
                existing = new ArrayList<VulnerableDependency>();
                cveMap.put(dependency.getCveNumber(), existing);
            }
            existing.add(dependency);
        }

        template.set("numVulnerabilities", vulnerabilities.size());
        template.set("numAttacks", attackLogs.size());
        template.set("numDependencies", cveMap.size());
        // numQueries is 0 when queries were withheld, "200+" when the list was trimmed to exactly
        // 200, otherwise the count, e.g. "17".
        template.set("numQueries", queries == null ? 0 : queries.size() == 200 ? "200+" : Integer.toString(queries.size()));
        addQueries(template, queries);
        addVulnerabilities(template, vulnerabilities);
        addAttacks(template, attackLogs);
        addDependencies(template, cveMap);
    }

    /**
     * Renders fragment 3 once per CVE group. Type, hash, severity, description, CVE and score all
     * come from the group's first entry, and the dependency names of all entries are combined. The
     * section status is the severity of the highest score seen, or green with the
     * no-vulnerabilities message for an empty map.
     */
    private void addDependencies(HtmlTemplate template, Map<String, List<VulnerableDependency>> cveMap) {
        if (cveMap.size() == 0) {
            template.set("dependencies", NO_VULNERABILITIES_MESSAGE);
            template.set("dependenciesStatus", "green");
        } else {
            double maxLevel = 0;
            HtmlTemplate dependencyTemplate = DevtoolUtils.fragmentTemplate(3);
            StringBuilder dependenciesBuilder = new StringBuilder();
            int i = 0;
            for (List<VulnerableDependency> dependencies : cveMap.values()) {
                dependencyTemplate = dependencyTemplate.copy();
                VulnerableDependency dependency = dependencies.get(0);
                maxLevel = Math.max(maxLevel, dependency.getCvssScore());
                dependencyTemplate.set("type", VulnerabilityType.DEPENDENCY.getDisplayName() + ":" + dependency.getCvssScore());
                dependencyTemplate.set("hash", dependency.getHash());
                dependencyTemplate.set("severity", severityLevelName(dependency.getCvssScore()));
                // Wrapping with a "Value: " prefix makes the first line count that prefix against
                // the width; the prefix is then removed again by its length.
                dependencyTemplate.set("value", TextFormatter.wrap("Value: " + TextEscaper.escape(dependency.getDescription()), LINE_WRAP_WIDTH, "<br>", false).substring("Value: ".length()));
                dependencyTemplate.set("cve", dependency.getCveNumber());
                dependencyTemplate.set("score", dependency.getCvssScore());
                if (dependencies.size() == 1) {
                    dependencyTemplate.set("dependency", dependencies.get(0).getDependency());
                } else {
                    // TreeSet drops duplicates and sorts, so names b, a, b render as "a, b".
                    Set<String> names = new TreeSet<String>();
                    for (VulnerableDependency vulnerableDependency : dependencies) {
                        names.add(vulnerableDependency.getDependency());
                    }
                    StringBuilder builder = new StringBuilder();
                    for (String name : names) {
                        if (builder.length() > 0) {
                            builder.append(", ");
                        }
                        builder.append(name);
                    }
                    dependencyTemplate.set("dependency", builder.toString());
                }
                if (i < cveMap.size() - 1) {
                    dependencyTemplate.enable("blockEnd");
                }
                // Exactly one of the two hash blocks is enabled for each row, chosen by
                // configuration.hideHashPopup.
                if (configuration.hideHashPopup) {
                    dependencyTemplate.enable("hashPopup");
                } else {
                    dependencyTemplate.enable("hashInline");
                }
                dependenciesBuilder.append(dependencyTemplate.render());
                i++;
            }
            template.set("dependencies", dependenciesBuilder.toString());
            template.set("dependenciesStatus", severityLevelName(maxLevel));
        }
    }

    /**
     * Renders fragment 2 for each vulnerability in the order addSummary sorted them, and sets the
     * section status to the severity of the highest score seen. Optional blocks (value, original
     * value, parameter, location, IDE links, detail buttons) are enabled only when their data is
     * present.
     */
    private void addVulnerabilities(final HtmlTemplate template, List<SourceCodeVulnerability> vulnerabilities) {
        StringBuilder vulnerabilitiesBuilder;
        if (vulnerabilities.size() == 0) {
            template.set("vulnerabilities", NO_VULNERABILITIES_MESSAGE);
            template.set("vulnerabilitiesStatus", "green");
        } else {
            double maxLevel = 0.0;
            vulnerabilitiesBuilder = new StringBuilder();
            HtmlTemplate vulnerabilityTemplate = DevtoolUtils.fragmentTemplate(2);
            for (int i = 0; i < vulnerabilities.size(); i++) {
                SourceCodeVulnerability vulnerability = vulnerabilities.get(i);
                vulnerabilityTemplate = vulnerabilityTemplate.copy();
                maxLevel = Math.max(maxLevel, vulnerability.getScore());
                vulnerabilityTemplate.set("id", vulnerability.getId().toString());
                vulnerabilityTemplate.set("hash", Long.toString(vulnerability.getHash()));
                vulnerabilityTemplate.set("name", vulnerability.getType().getDisplayName());
                vulnerabilityTemplate.set("type", vulnerability.getType().toString());
                vulnerabilityTemplate.set("score", Double.toString(vulnerability.getScore()));
                vulnerabilityTemplate.set("severity", severityLevelName(vulnerability.getScore()));
                String taintedValue = vulnerability.getTaintedValue();
                if (taintedValue != null) {
                    // The tainted value is escaped with its highlight markers turned into bold
                    // tags.
                    vulnerabilityTemplate.set("value", highlightTags(taintedValue));
                    vulnerabilityTemplate.enable("value");

                    String originalValue = vulnerability.getHttpOriginalValue();
                    // The original value is shown only when the raw tainted value does not already
                    // contain it; the check runs before escaping.
                    if (originalValue != null && !taintedValue.contains(originalValue)) {
                        vulnerabilityTemplate.set("ovalue", TextEscaper.escape(originalValue));
                        vulnerabilityTemplate.enable("ovalue");
                    }
                }
                if (vulnerability.getUrl() != null) {
                    vulnerabilityTemplate.set("uri", TextEscaper.escape(vulnerability.getUrl()));
                } else {
                    vulnerabilityTemplate.set("uri", "-");
                }
                vulnerabilityTemplate.set("origin", vulnerability.getOrigin().name());
                if (vulnerability.getHttpParameterName() != null) {
                    vulnerabilityTemplate.set("param", TextEscaper.escape(vulnerability.getHttpParameterName()));
                    // For DATABASE origins the parameter name is labelled as a column; other
                    // origins use the label derived from the parameter type.
                    if (vulnerability.getOrigin() == VulnerabilityOrigin.DATABASE) {
                        vulnerabilityTemplate.set("label", "Column Label");
                    } else {
                        vulnerabilityTemplate.set("label", VulnerabilityOriginType.toString(vulnerability.getParamType()));
                    }
                    vulnerabilityTemplate.enable("param");
                }
                if (configuration.hideHashPopup) {
                    vulnerabilityTemplate.enable("hashPopup");
                } else {
                    vulnerabilityTemplate.enable("hashInline");
                }
                // A negative line number is shown with "~" instead of "-", e.g. -12 renders as
                // "~12"; the lineNumber block below is enabled only for non-zero values.
                vulnerabilityTemplate.set("line", Integer.toString(vulnerability.getLineNumber()).replace("-", "~"));
                // XSS findings label their location "File"; every other type says "Class".
                if (!vulnerability.getType().equals(VulnerabilityType.XSS)) {
                    vulnerabilityTemplate.set("where", "Class");
                } else {
                    vulnerabilityTemplate.set("where", "File");
                }
                // IDE link blocks appear only for rows with a class name and only when the
                // matching port probe succeeded at class load.
                if (vulnerability.getClassName() != null) {
                    vulnerabilityTemplate.set("class", vulnerability.getClassName());
                    vulnerabilityTemplate.enable("where");
                    if (eclipseDetected) {
                        vulnerabilityTemplate.enable("eclipse");
                    }
                    if (ideaDetected) {
                        vulnerabilityTemplate.enable("idea");
                    }
                }
                if (vulnerability.getLineNumber() != 0) {
                    vulnerabilityTemplate.enable("lineNumber");
                }
                // A non-null details collection enables the details block; an empty one
                // additionally enables its disabled variant. HTTP details below follow the same
                // rule.
                if (vulnerability.getDetails() != null) {
                    if (vulnerability.getDetails().isEmpty()) {
                        vulnerabilityTemplate.enable("details-disabled");
                    }
                    vulnerabilityTemplate.enable("details");
                }
                if (vulnerability.getHttpDetails() != null) {
                    if (vulnerability.getHttpDetails().isEmpty()) {
                        vulnerabilityTemplate.enable("httpdetails-disabled");
                    }
                    vulnerabilityTemplate.enable("httpdetails");
                }
                if (i < vulnerabilities.size() - 1) {
                    vulnerabilityTemplate.enable("blockEnd");
                }
                vulnerabilitiesBuilder.append(vulnerabilityTemplate.render());
            }
            template.set("vulnerabilities", vulnerabilitiesBuilder.toString());
            template.set("vulnerabilitiesStatus", severityLevelName(maxLevel));
        }
    }


    private void addAttacks(HtmlTemplate template, List<AttackLog> attackLogs) {
        StringBuilder attacksBuilder;
        if (attackLogs.size() == 0) {
            template.set("attacks", "There are no attacks.");
            template.set("attacksStatus", "green");
        } else {
            double maxLevel = 0.0;
            attacksBuilder = new StringBuilder();
            HtmlTemplate attackTemplate = DevtoolUtils.fragmentTemplate(10);
            // Declared outside the loop, so once a custom rule sets it to true it stays true for
            // every later attack in this call.
            boolean rulesEnabled = advancedConfigLicensed;
            for (int i = 0; i < attackLogs.size(); i++) {
                AttackLog attackLog = attackLogs.get(i);
                attackTemplate = attackTemplate.copy();
                String rule = attackLog.getValidationRuleName();
                double score = 10;
                List<String> rules = new ArrayList<String>();
                // Example: "__sqli [4.5]@@@custom [3]" yields rules [sqli, custom] and score 7.5,
                // and turns rule display on. The rule name is the text before the character
                // preceding "[", which drops the space in "name [".
                if (rule != null && rule.contains("@@@")) {
                    String[] rulesArray = rule.split("@@@");
                    score = 0;
                    for (String s : rulesArray) {

                        int openBracket = s.lastIndexOf('[');
                        int closeBracket = s.lastIndexOf(']');

                        if (openBracket != -1 && closeBracket != -1) {
                            try {
                                // An unparseable score is printed and adds nothing, so the part
                                // still contributes its rule name.
                                score += Double.parseDouble(s.substring(openBracket + 1, closeBracket));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String ruleName = s.substring(0, openBracket - 1);
                            // Names starting with "__" have every "__" removed and do not turn
                            // rule display on; all other names do.
                            if (ruleName.startsWith("__")) {
                                rules.add(ruleName.replace("__", ""));
                            } else {
                                rules.add(ruleName);
                                rulesEnabled = true;
                            }
                        }

                    }
                } else if (rule != null) {
                    rules.add(rule);
                }
                maxLevel = Math.max(maxLevel, score);
                attackTemplate.set("id", attackLog.getId());
                // Sums above 10 are shown as "10.0+", e.g. 12.5 gives ":10.0+" while 7.5 gives
                // ":7.5".
                String scoreString = ":" + (score > 10 ? "10.0+" : Double.toString(score));
                try {
                    // valueOf throws for an unknown or null type name; the catch then shows the
                    // raw type string and leaves the fix block off.
                    VulnerabilityType type = VulnerabilityType.valueOf(attackLog.getAttackType());
                    attackTemplate.set("type", type.toString() + scoreString);
                    attackTemplate.set("name", type.getDisplayName() + scoreString);
                    attackTemplate.enable("fix");
                } catch (Exception e) {
                    attackTemplate.set("type", attackLog.getAttackType() + scoreString);
                    attackTemplate.set("name", attackLog.getAttackType() + scoreString);
                }

                attackTemplate.set("severity", attackSeverityName(score));
                // Recommendation is NOTIFY below 7 and BLOCK from 7 up; the taken action shows
                // NOTIFY only for ActionTaken.NOTIFY and BLOCK for every other value.
                attackTemplate.set("recommendedAction", score < 7 ? "NOTIFY" : "BLOCK");
                attackTemplate.set("takenAction", attackLog.getActionTaken() == AttackLog.ActionTaken.NOTIFY ? "NOTIFY" : "BLOCK");

                if (attackLog.getParamValue() != null) {
                    attackTemplate.set("value", highlightTags(attackLog.getParamValue()));
                    attackTemplate.enable("value");
                }

                if (attackLog.getOriginalParamValue() != null) {
                    attackTemplate.set("originalValue", TextEscaper.escape(attackLog.getOriginalParamValue()));
                    attackTemplate.enable("originalValue");
                }

                if (rulesEnabled && !rules.isEmpty()) {
                    attackTemplate.set("rules", rules.toString());
                    attackTemplate.enable("rules");
                }

                if (attackLog.getHttpDetails() != null) {
                    if (attackLog.getHttpDetails().isEmpty()) {
                        attackTemplate.enable("httpdetails-disabled");
                    }
                    attackTemplate.enable("httpdetails");
                }
                if (attackLog.getUrl() != null) {
                    attackTemplate.set("uri", TextEscaper.escape(attackLog.getUrl()));
                } else {
                    attackTemplate.set("uri", "-");
                }
                // The parameter block needs a non-empty name; an empty string is treated like
                // null.
                if (attackLog.getParamName() != null && attackLog.getParamName().length() > 0) {
                    attackTemplate.set("param", TextEscaper.escape(attackLog.getParamName()));
                    attackTemplate.set("label", VulnerabilityOriginType.toString(attackLog.getParamType()));
                    attackTemplate.enable("param");
                }
                if (i < attackLogs.size() - 1) {
                    attackTemplate.enable("blockEnd");
                }
                attacksBuilder.append(attackTemplate.render());
            }
            template.set("attacks", attacksBuilder.toString());
            template.set("attacksStatus", attackSeverityName(maxLevel));
        }
    }

    /**
     * Does nothing for a null list, which fillToolbar passes when the last record lacks a URI. An
     * empty list sets the no-queries message and green status. Otherwise it sorts the caller's
     * list slowest first, renders fragment 4 per query, and sets the total time and the status of
     * the slowest query.
     */
    private void addQueries(final HtmlTemplate template, List<SQLQuery> queries) {
        if (queries != null) {
            StringBuilder queriesBuilder;
            if (queries.size() == 0) {
                template.set("queries", NO_QUERIES_MESSAGE);
                template.set("queriesStatus", "green");
                template.set("totalSQLTime", "0");
            } else {
                queriesBuilder = new StringBuilder();
                HtmlTemplate queryTemplate = DevtoolUtils.fragmentTemplate(4);

                Collections.sort(queries, new Comparator<SQLQuery>() {
                    @Override
                    public int compare(SQLQuery query, SQLQuery other) {
                        // The long time difference is cast to int to give the order, slowest
                        // first.
                        return (int) (other.getTime() - query.getTime());
                    }
                });

                long totalSQLTime = 0;
                long maxTime = 0;
                String maxStatus = "green";
                for (int i = 0; i < queries.size(); i++) {
                    SQLQuery query = queries.get(i);
                    queryTemplate = queryTemplate.copy();
                    totalSQLTime += query.getTime();
                    queryTemplate.set("id", query.getId());
                    queryTemplate.set("type", query.getType());
                    queryTemplate.set("sql", TextFormatter.wrap("Query: " + TextEscaper.escape(query.getSql()), LINE_WRAP_WIDTH, "<br>", false).substring("Query: ".length()));
                    queryTemplate.set("time", query.getTime());
                    // Class and line are shown only when the line number is non-zero.
                    if (query.getLineNumber() != 0) {
                        queryTemplate.set("class", query.getClassName());
                        queryTemplate.set("line", Integer.toString(query.getLineNumber()).replace("-", "~"));
                        queryTemplate.enable("where");
                    }
                    String status = sqlTimeStatus(query.getTime());
                    // Strictly greater, so the first of several equally slow queries sets the
                    // status; when every time is 0, queriesStatus stays green.
                    if (query.getTime() > maxTime) {
                        maxStatus = status;
                        maxTime = query.getTime();
                    }

                    queryTemplate.set("status", status);
                    if (i < queries.size() - 1) {
                        queryTemplate.enable("blockEnd");
                    }
                    queriesBuilder.append(queryTemplate.render());
                }
                template.set("totalSQLTime", totalSQLTime);
                template.set("queries", queriesBuilder.toString());
                template.set("queriesStatus", maxStatus);
            }
            // Section content is always filled, but the queries block is enabled only when query
            // tracing was on at class load.
            if (TRACE_QUERIES_ENABLED) {
                template.enable("queries");
            }
        }
    }

    /**
     * Escapes first, then turns ":+-" and "-+:" markers into bold tags, so the inserted tags are
     * not themselves escaped.
     */
    String highlightTags(String taintedValue) {
        return TextEscaper.escape(taintedValue).replace(":+-", "<b>").replace("-+:", "</b>");
    }


    /**
     * Maps a score through SeverityLevel.findBySeverity and returns the lowercased enum name.
     */
    private String severityLevelName(double level) {
        return SeverityLevel.findBySeverity(level).name().toLowerCase();
    }

    /**
     * Attacks use only two levels: below 7 is low, 7 and above high, e.g. 6.9 is low and 7.0 high.
     */
    private String attackSeverityName(double level) {
        return level < 7 ? SeverityLevel.LOW.name().toLowerCase() : SeverityLevel.HIGH.name().toLowerCase();
    }

    /**
     * Thresholds: above 3000 red, 1001–3000 orange, 300–1000 yellow, below 300 green; e.g. 300 and
     * 1000 are yellow, 1001 orange.
     */
    private String sqlTimeStatus(long time) {
        if (time > 3000) {
            return "red";
        }
        if (time > 1000) {
            return "orange";
        }
        if (time >= 300) {
            return "yellow";
        }
        return "green";
    }

    /**
     * Reads the package's Implementation-Version from the jar manifest, falling back to "0.0" when
     * none is present.
     */
    private String getVersion() {
        String version = Devtool.class.getPackage().getImplementationVersion();
        return version != null ? version : "0.0";
    }

    // Checks whether an IDE plugin answers on the given local port
    private static boolean isPingable(final int port) {
        try {

            HttpURLConnection connection =
                    (HttpURLConnection) new URL(String.format("http://127.0.0.1:%s/ping", port)).openConnection();
            connection.setRequestMethod("GET");

            // Only an HTTP 200 counts; any other status, a refused connection or any other
            // exception yields false.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;

        } catch (final Exception e) {
            return false;
        }
    }
}
