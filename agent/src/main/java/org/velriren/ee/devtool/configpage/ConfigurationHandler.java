/*
 * Serves the developer tool's configuration pages as HTML, plus one JSON reply. handle looks at
 * the URL that remains under the configuration path. A valid vulnerability type name gives that
 * analyzer's status page. "health" gives application and runtime health. "updateLicense" checks
 * the license again, stores it in the configuration and returns the license fields as JSON. Any
 * other URL gives the main configuration page, which fills the main.html template with fragments
 * from static helpers: vulnerability rows, input switches, config properties, sensitive-data
 * tables, the last configuration date, a lock link and license fields. Switches and selects carry
 * data-url attributes that point at "../control/..." paths. Only constants are kept between calls.
 */
package org.velriren.ee.devtool.configpage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lib.com.fasterxml.jackson.core.JsonProcessingException;
import lib.com.fasterxml.jackson.databind.ObjectMapper;

import org.velriren.ee.commons.agent.services.DevTool;
import org.velriren.ee.commons.agent.services.RuntimeHealthService;
import org.velriren.ee.commons.agent.services.SensitiveDataService;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.agent.services.sensitive.SensitivityInfoDTO;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.analyzers.AnalyzerStatus;
import org.velriren.ee.commons.analyzers.DetectionPolicy;
import org.velriren.ee.commons.analyzers.InputStatus;
import org.velriren.ee.commons.analyzers.Inputs;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Applications;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.Rule;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.app.services.AnalyzersConfigFacade;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.config.main.MainConfig;
import org.velriren.ee.commons.TextEscaper;
import org.velriren.ee.commons.threat.Artifact;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.devtool.DevtoolUtils;
import org.velriren.ee.devtool.HtmlTemplate;
import org.velriren.ee.license.ProductLicense;
import org.velriren.ee.resources.util.VulnerabilityFile;

/**
 * The DevTool Servlet that handles requests to '/configuration'
 */
public class ConfigurationHandler extends DevtoolServlet {

    /**
     * Five non-breaking space entities that replace each tab in analyzer status text, so the
     * indentation still shows once the text is rendered as HTML.
     */
    private static final String INDENT = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

    /**
     * Marks "no configuration date known". lastConfigDate returns it when no facade is registered,
     * and the date and lock helpers then emit an empty string. They compare with equals, so any
     * Date at time zero matches.
     */
    private static final Date EPOCH_DATE = new Date(0);

    /**
     * Given to the superclass constructor and put in front of every template file name, so
     * "main.html" is read as "configuration/main.html".
     */
    public static final String CONFIG_PATH = "configuration/";

    /**
     * Default Constructor
     */
    public ConfigurationHandler() {
        super(CONFIG_PATH);
    }

    /**
     * The checks run in a fixed order and use exact, case-sensitive equality: first the type
     * names, then "health", then "updateLicense", then the main page. An empty or unknown URL
     * renders the main configuration page.
     */
    @Override
    public String handle(String url, DevTool.Configuration conf) {
        // The first valid type whose toString equals the URL wins. renderStatus returns null for
        // VULNERABILITIES, so that URL gives null and not the main page.
        for (VulnerabilityType vt : VulnerabilityType.valid()) {
            if (url.equals(vt.toString())) {
                return renderStatus(vt);
            }
        }

        if (url.equals("health")) {
            return renderHealth();
        }

        if (url.equals("updateLicense")) {
            // The license is checked before it is read back, so the configuration receives the
            // result of this check and not an earlier license object.
            MainConfig.checkLicense();
            conf.updateProductLicense(MainConfig.getProductLicense());

            // The same keys that renderConfiguration sets as template variables, such as
            // "license.holder", are returned here as a JSON object.
            Map<String, String> infoMap = licenseInfo(conf);
            try {
                return new ObjectMapper().writeValueAsString(infoMap);
            } catch (JsonProcessingException e) {
                // If serialization fails, the error is logged and an empty string is returned, not
                // an error body.
                LOG.error("Error processing license data", e);
                return "";
            }
        }

        return renderConfiguration(conf);
    }

    /**
     * Builds one table row for each application that is not filtered, with four cells: name,
     * context path, artifact text and the stopped flag. The artifact cell is left empty when there
     * is no artifact. The rows go into "types". Each entry of the runtime health status is then
     * set as a template variable under its own key.
     */
    public static String renderHealth() {
        HtmlTemplate t = DevtoolUtils.templator(DevtoolUtils.readHtmlFile(CONFIG_PATH + "health.html"));

        StringBuilder sb = new StringBuilder();

        for (Application app : Applications.getApplications()) {
            if (!app.isFiltered()) {
                sb.append("<tr>")
                    .append("<td>")
                    .append(app.getName())
                    .append("</td>")
                    .append("<td>")
                    .append(app.getContextPath())
                    .append("</td>")
                    .append("<td>");
                Artifact artifact = app.getArtifact();
                if (artifact != null) {
                    sb.append(artifact.toString());
                }
                sb.append("</td>")
                    .append("<td>").append(app.isStopped());
                sb.append("</td>")
                    .append("</tr>");
            }
        }
        t.set("types", sb.toString());

        // The service is looked up in the registry on every call. Its status keys become template
        // variable names directly, so only placeholders that match a reported key get a value.
        RuntimeHealthService service = ServiceRegistryFactory.get().getService(RuntimeHealthService.class);
        Map<String, String> status = service.getStatus();
        for (Map.Entry<String, String> error : status.entrySet()) {
            t.set(error.getKey(), error.getValue());
        }

        return t.render();
    }

    /**
     * Builds the main page: it sets each HTML fragment into main.html, then the sensitive-data
     * switches, the date and lock markup, and finally every license entry.
     */
    public static String renderConfiguration(DevTool.Configuration conf) {
        HtmlTemplate t = DevtoolUtils.templator(DevtoolUtils.readHtmlFile(CONFIG_PATH + "main.html"));
        t.set("types", vulnerabilityTypesHtml(conf));
        t.set("itypes", inputTypesHtml());
        t.set("configProperties", configPropertiesHtml());
        t.set("sensitiveAssociations", sensitiveAssociationsHtml());
        // With no analyzer for sensitive data, the enabled flag stays false and the checkbox is
        // rendered unchecked. Both the boolean and the "checked" attribute text are set, so the
        // template can use either one.
        Analyzer sensitiveAnalyzer = getAnalyzer(VulnerabilityType.SENSITIVE_DATA_VIOLATION);
        boolean sensitiveAnalyzerEnabled = false;
        if (null != sensitiveAnalyzer) {
            sensitiveAnalyzerEnabled = sensitiveAnalyzer.getStatus().isEnabled();
        }
        String checked = sensitiveAnalyzerEnabled ? "checked" : "";
        t.set("sensitiveEnabled", sensitiveAnalyzerEnabled);
        t.set("sensitiveEnabledChecked", checked);

        // The recording property is set the same way, as a boolean and as "checked" or an empty
        // string.
        boolean sensitiveDataRecording = ConfigProperty.SENSITIVE_DATA_RECORDING.isEnabled();
        String sensitiveDataRecordingChecked = ConfigProperty.SENSITIVE_DATA_RECORDING.isEnabled() ? "checked" : "";
        t.set("sensitiveRecording", sensitiveDataRecording);
        t.set("sensitiveRecordingChecked", sensitiveDataRecordingChecked);

        t.set("detailedSensitiveAssociations", trackeableColumnsHtml());
        t.set("lastConfigDate", lastConfigDateHtml());
        t.set("lock", lockHtml());

        // enable("sensitive") is called only when sensitive data violation is among the valid
        // types. Otherwise the section is left as the template has it.
        if (VulnerabilityType.valid().contains(VulnerabilityType.SENSITIVE_DATA_VIOLATION)) {
            t.enable("sensitive");
        }

        // License entries are copied last, so a license key replaces any earlier template variable
        // with the same name.
        Map<String, String> infoMap = licenseInfo(conf);
        for (Map.Entry<String, String> entry : infoMap.entrySet()) {
            t.set(entry.getKey(), entry.getValue());
        }

        return t.render();
    }

    /**
     * Builds a flat map of strings for both the template and the JSON reply. "rasp" and "iast"
     * hold "''" when the protection or detection status is not DISABLED, and "none" when it is.
     */
    private static Map<String, String> licenseInfo(DevTool.Configuration conf) {
        Map<String, String> infoMap = new HashMap<String, String>();

        ProductLicense.LicenseStatus detectionStatus = conf.getDetectionStatus();
        ProductLicense.LicenseStatus protectionStatus = conf.getProtectionStatus();

        infoMap.put("rasp", protectionStatus != ProductLicense.LicenseStatus.DISABLED ? "''" : "none");
        infoMap.put("iast", detectionStatus != ProductLicense.LicenseStatus.DISABLED ? "''" : "none");

        // The online expiration date is used when it is present; otherwise the offline-mode date
        // is shown. The pattern uses 24-hour time. A new formatter is created for each value.
        infoMap.put("license.expirationDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(conf.productLicense.getExpirationDate() != null ? conf.productLicense.getExpirationDate() : conf.productLicense.getExpirationDateOfflineMode()));
        infoMap.put("license.expirationDateOffline", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(conf.productLicense.getExpirationDateOfflineMode()));
        infoMap.put("license.holder", conf.productLicense.getHolder());
        infoMap.put("license.protectionStatus", protectionStatus.toString());
        infoMap.put("license.detectionStatus", detectionStatus.toString());

        // An app maximum of -1 is shown as "UNLIMITED". Any other number is printed as it is, so 5
        // gives "5".
        if (conf.productLicense.getAppMax() == -1) {
            infoMap.put("license.maxApps", "UNLIMITED");
        } else {
            infoMap.put("license.maxApps", String.valueOf(conf.productLicense.getAppMax()));
        }
        Set<String> apps = conf.productLicense.getLicensedAppNames();
        StringBuilder licAppsSB = new StringBuilder();
        // A separator goes only before entries that are not first, so the set {a, b} gives "a, b".
        // An empty set gives "" with size "0". The order follows the set's iteration.
        for (String app : apps) {
            if (licAppsSB.length() != 0) {
                licAppsSB.append(", ");
            }
            licAppsSB.append(app);
        }
        infoMap.put("license.apps", licAppsSB.toString());
        infoMap.put("license.apps.size", String.valueOf(apps.size()));

        return infoMap;
    }


    // Renders the analyzer status of the given type into the status.html template
    private static String renderStatus(VulnerabilityType type) {
        // VULNERABILITIES gets no page: null is returned and no template is read.
        if (type == VulnerabilityType.VULNERABILITIES) {
            return null;
        }

        HtmlTemplate t = DevtoolUtils.templator(DevtoolUtils.readHtmlFile(CONFIG_PATH + "status.html"));
        t.set("type", type.getDisplayName());

        Analyzer analyzer = getAnalyzer(type);
        // set becomes true only when both the analyzer and its status exist. Otherwise the page
        // shows "No info" and an empty property table.
        boolean set = false;
        if (null != analyzer) {
            AnalyzerStatus status = analyzer.getStatus();
            if (null != status) {
                // Escaping runs before the newline and tab replacements. If it ran afterwards, the
                // inserted "<br>" tags and "&nbsp;" entities would be escaped and show up as
                // literal text.
                t.set("analyzerStatus",
                        TextEscaper.escape(status.toString()).replaceAll("\n", "<br>\n").replaceAll("\t", INDENT));

                StringBuilder sb = new StringBuilder();
                Map<String, String> properties = status.getProperties();
                List<String> keys = new ArrayList<String>(properties.keySet());
                // Sorting the keys gives the property rows a stable alphabetical order.
                Collections.sort(keys);
                for (String key : keys) {
                    // propKey keeps the original key for the value lookup, because the displayed
                    // key can be renamed. With an analyzer id named ABC, "abc.inputBlackList.x" is
                    // shown as "abc.inputExclusions.x" but its value is still read from
                    // "abc.inputBlackList.x". Any other key containing "BlackList" or "WhiteList"
                    // is set to null and gets no row.
                    String propKey = key;
                    String origKey = analyzer.getId().name().toLowerCase() + ".inputBlackList";
                    if (key.startsWith(origKey)) {
                        key = key.replace(origKey, analyzer.getId().name().toLowerCase() + ".inputExclusions");
                    } else if (key.contains("BlackList") || key.contains("WhiteList")) {
                        key = null;
                    }
                    if (key != null) {
                        // The displayed key is used both as the row label and as the input's id.
                        // Only the value is HTML-escaped.
                        sb.append("<tr>")
                                .append("<td>")
                                .append(key)
                                .append("</td>")
                                .append("<td>")
                                .append("<input type=\"text\" id=\"")
                                .append(key)
                                .append("\" value=\"").append(TextEscaper.escape(properties.get(propKey)))
                                .append("\">");
                        sb.append("</td>")
                                .append("</tr>");
                    }
                }
                t.set("analyzerProperties", sb.toString());
                set = true;
            }
        }
        if (!set) {
            t.set("analyzerStatus", "No info");
            t.set("analyzerProperties", "");
        }
        return t.render();
    }

    /**
     * Emits one row for each sensitivity record: column, classifier and type. If no sensitive data
     * service is found, the result is an empty string.
     */
    private static String sensitiveAssociationsHtml() {
        StringBuilder sb = new StringBuilder();

        SensitiveDataService rm = getSensitiveDataService();

        if (rm != null) {
            List<SensitivityInfoDTO> sensitivityInfo = rm.getInfo();
            for (SensitivityInfoDTO info : sensitivityInfo) {
                sb.append("<tr>")
                        .append("<td>")
                        .append(info.column)
                        .append("</td>")
                        .append("<td>")
                        .append(info.classifier)
                        .append("</td>")
                        .append("<td>")
                        .append(info.type)
                        .append("</td>")
                        .append("</tr>");
            }
        }

        return sb.toString();
    }

    /**
     * Returns markup only when sensitive data recording is enabled and the service is found;
     * otherwise it returns an empty string. Each trackable column name is split at its last dot,
     * so "db.orders.email" gives table "db.orders" and column "email". Names without a dot are
     * skipped.
     */
    private static String trackeableColumnsHtml() {
        if (ConfigProperty.SENSITIVE_DATA_RECORDING.isEnabled()) {
            SensitiveDataService rm = getSensitiveDataService();
            if (null != rm) {
                StringBuilder sb = new StringBuilder();

                sb.append("<h2>Trackeable columns</h2>\n");

                List<SensitivityInfoDTO> sensitivityInfo = rm.getInfo();
                Set<String> tcs = rm.getTrackeableColumns();
                List<Classifier> classifications = rm.getClassifications("");

                String tableName = "";
                for (String tc : tcs) {
                    int x = tc.lastIndexOf('.');
                    if (x != -1) {
                        String table = tc.substring(0, x);
                        String column = tc.substring(x + 1);

                        // A new table header is opened whenever the table differs from the
                        // previous entry. The grouping therefore follows the set's iteration
                        // order, and a table whose columns are not next to each other gets more
                        // than one block.
                        if (!table.equals(tableName)) {
                            tableName = table;
                            if (sb.length() != 0) {
                                sb.append("\t\t\t\t\t\t\t\t\t\t</tbody>");
                                sb.append("\t\t\t\t\t\t\t\t\t</table>\n");
                            }
                            sb.append(
                                            "                           <div id=\"result_config\">")
                                    .append(tableName).append("</div>                     \n");
                            sb.append("\t\t\t\t\t\t\t\t\t<table>\n" +
                                    "\t\t\t\t\t\t\t\t\t\t<thead>\n" +
                                    "\t\t\t\t\t\t\t\t\t\t\t<tr>\n" +
                                    "\t\t\t\t\t\t\t\t\t\t\t\t<th>COLUMN</th>\n" +
                                    "                                            \t<th>CLASSIFIER</th>\n" +
                                    "\t\t\t\t\t\t\t\t\t\t\t</tr>\n" +
                                    "\t\t\t\t\t\t\t\t\t\t</thead>\n" +
                                    "\t\t\t\t\t\t\t\t\t\t<tbody>");
                        }
                        sb.append("\t\t\t\t\t\t\t\t\t\t\t<tr>\n");
                        sb.append("\t\t\t\t\t\t\t\t\t\t\t\t<td>").append(column).append("</td>\n");

                        // The record is found by the full "table.column" name, ignoring case. With
                        // no record, NONE is the selected option.
                        SensitivityInfoDTO info = findSensitivityInfo(sensitivityInfo, tc);
                        sb.append("\t\t\t\t\t\t\t\t\t\t\t\t<td>");
                        // The select id is built from the column part only, for example
                        // "classifier.email".
                        sb.append("<select id=\"").append("classifier." + column).append("\">");
                        sb.append("<option value=\"NONE\" ")
                                .append(info == null ? "selected" : "")
                                .append(">NONE")
                                .append("</option>");

                        // There is one option for each classifier id. An option is selected only
                        // when the record's classifier equals that id exactly.
                        for (Classifier c : classifications) {
                            String id = c.getId();
                            sb.append("<option value=\"").append(id).append("\" ")
                                    .append(info != null && info.classifier.equals(id) ? "selected" : "")
                                    .append(">")
                                    .append(id)
                                    .append("</option>");
                        }
                        sb.append("</select>");

                        sb.append("</td>\n");

                        sb.append("\t\t\t\t\t\t\t\t\t\t\t</tr>\n");
                    }

                }
                if (sb.length() != 0) {
                    sb.append("\t\t\t\t\t\t\t\t\t\t</tbody>");
                    sb.append("\t\t\t\t\t\t\t\t\t</table>\n");
                }
                return sb.toString();
            }
        }

        return "";
    }

    /**
     * Linear search that returns the first record whose column equals tc, ignoring case, or null
     * when none matches.
     */
    private static SensitivityInfoDTO findSensitivityInfo(List<SensitivityInfoDTO> sensitivityInfo,
                                                          String tc) {

        for (SensitivityInfoDTO info : sensitivityInfo) {
            if (info.column.equalsIgnoreCase(tc)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Looks up the facade in the service registry. lastConfigDate copes with a null result.
     */
    private static AnalyzersConfigFacade analyzersConfig() {
        return ServiceRegistryFactory.get(AnalyzersConfigFacade.class);
    }


    /**
     * Emits one row for each property, in the order ConfigProperty.ordered() gives. The group cell
     * is filled only when the group changes from the previous row, so a run of properties in the
     * same group shows the group name once. The name cell is p.toString() with underscores turned
     * into spaces, for example "A_B" becomes "A B".
     */
    private static String configPropertiesHtml() {
        StringBuilder sb = new StringBuilder();

        List<ConfigProperty> ordered = ConfigProperty.ordered();

        ConfigProperty.Group lastGroup = null;

        for (ConfigProperty p : ordered) {

            sb.append("<tr>").append("<td>");

            if (lastGroup != p.getGroup()) {
                sb.append(p.getGroup());
                lastGroup = p.getGroup();
            }

            sb.append("</td>")
                    .append("<td>")
                    .append(p.toString().replaceAll("_", " "))
                    .append("</td>")
                    .append("<td>")
                    .append(p.getPropertyName())
                    .append("</td>")
                    .append("<td>")
                    .append(p.getImpact())
                    .append("</td>")
                    .append("<td>");

            sb.append(p.getDesc())
                    .append("</td>").append("<td style='max-width:650px;overflow-x:auto;word-break:break-all;vertical-align:top;border: 0;'>");

            // Fixed properties, and properties without a value list, show their value as plain
            // text. An empty list gives a text input. A list with entries gives a select, where an
            // option is selected when it matches the current value ignoring case.
            if (p.isFixed() || p.getValues() == null) {

                sb.append(p.getValue());

            } else {

                Object[] values = p.getValues();
                if (values == null || values.length == 0) {

                    sb.append("<input type=\"text\" id=\"")
                            .append(p.getPropertyName())
                            .append("\" value=\"").append(p.getValue()).append("\">");

                } else {

                    sb.append("<select id=\"").append(p.getPropertyName()).append("\">");
                    for (Object value : values) {
                        String s = value.toString();
                        sb.append("<option value=\"").append(s).append("\" ")
                                .append(p.getValue().equalsIgnoreCase(s) ? "selected" : "")
                                .append(">")
                                .append(s)
                                .append("</option>");
                    }
                    sb.append("</select>");
                }
            }

            sb.append("</td>").append("</tr>");

        }

        return sb.toString();
    }

    /**
     * Emits a switch for each origin type that is not legacy. When the application detection
     * policy is ON, the switch is checked and its link ends in "/disable"; otherwise it is
     * unchecked and ends in "/enable". For example: "../control/inputs/status/<type>/disable".
     */
    private static String inputTypesHtml() {
        StringBuilder sb = new StringBuilder();

        for (VulnerabilityOriginType ovt : VulnerabilityOriginType.values()) {
            if (!ovt.isLegacy()) {
                sb.append("<tr>").append("<td>").append(ovt).append("</td>").append("<td>");

                InputStatus inputStatus = Inputs.get(ovt);
                String switchType;
                switchType = inputStatus.getAppDetectionPolicy() == DetectionPolicy.ON ? "Disable" : "Enable";

                sb.append("<a href=\"javascript:;\" class=\"setConfig\" ")
                        .append("data-url=\"")
                        .append("../").append("control/")
                        .append("inputs").append("/").append("status").append("/")
                        .append(ovt).append('/').append(switchType.toLowerCase()).append("\">")
                        .append(switchHtml(inputStatus.getAppDetectionPolicy() == DetectionPolicy.ON, false))
                        .append("</a>");
            }
        }

        return sb.toString();
    }



    /**
     * Emits one row for each valid type, sorted by display name. Automated real-time whitelisting
     * and custom input validation get only a library protection select. Four other types get no
     * row. All remaining types get a detection switch and protection selects. The detection cell
     * is hidden when the detection license status is DISABLED. The protection cell is hidden when
     * the protection status is DISABLED.
     */
    private static String vulnerabilityTypesHtml(DevTool.Configuration conf) {
        Application app = ContextHolder.getApplication();
        ProductLicense.LicenseStatus detectionStatus = conf.getDetectionStatus();
        boolean iastDisabled = detectionStatus == ProductLicense.LicenseStatus.DISABLED;
        boolean iastUnlicensed = detectionStatus == ProductLicense.LicenseStatus.UNLICENSED;
        ProductLicense.LicenseStatus raspStatus = conf.getProtectionStatus();


        StringBuilder sb = new StringBuilder();
        List<VulnerabilityType> listVT = new ArrayList<VulnerabilityType>(VulnerabilityType.valid());
        // The raw Comparator casts both arguments and compares display names with
        // String.compareTo, which is case-sensitive.
        Collections.sort(listVT, new Comparator() {
            public int compareDisplayNames(VulnerabilityType vt1, VulnerabilityType vt2) {
                return vt1.getDisplayName().compareTo(vt2.getDisplayName());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareDisplayNames((VulnerabilityType) o1, (VulnerabilityType) o2);
            }
        });
        for (VulnerabilityType vt : listVT) {
            // These types only have a library protection policy
            if (vt == VulnerabilityType.AUTOMATED_REAL_TIME_WHITELISTING ||
                    vt == VulnerabilityType.CUSTOM_INPUT_VALIDATION) {
                appendRowHeaderWithKey(sb, vt, vt.toString());
                sb.append("<td").append(iastDisabled ? " style='display:none'>" : ">");
                sb.append("</td>");
                if (raspStatus != ProductLicense.LicenseStatus.DISABLED) {
                    sb.append("<td ").append(">");
                    // The policy comes from the type's own library rule if it has one. If not, it
                    // comes from the paired type's rule: real-time whitelisting for the automated
                    // variant, text fields for custom input validation. If neither exists, it is
                    // OFF. BLOCK is passed as the type so that MONITOR is offered.
                    ProtectionPolicy protectionPolicy = ProtectionPolicy.OFF;
                    if (app.getLibraryRule(vt) != null) {
                        protectionPolicy = app.getLibraryRule(vt).getProtectionPolicy();
                    } else if (vt == VulnerabilityType.AUTOMATED_REAL_TIME_WHITELISTING && app.getLibraryRule(VulnerabilityType.REAL_TIME_WHITELISTING) != null) {
                        protectionPolicy = app.getLibraryRule(VulnerabilityType.REAL_TIME_WHITELISTING).getProtectionPolicy();
                    } else if (vt == VulnerabilityType.CUSTOM_INPUT_VALIDATION && app.getLibraryRule(VulnerabilityType.TEXT_FIELDS) != null) {
                        protectionPolicy = app.getLibraryRule(VulnerabilityType.TEXT_FIELDS).getProtectionPolicy();
                    }
                    appendProtectionSelect(sb, "LIBRARY-" + vt.toString(), protectionPolicy, ProtectionType.BLOCK, raspStatus == ProductLicense.LicenseStatus.UNLICENSED);
                } else {
                    sb.append("<td style='display:none'>");
                }
                sb.append("</td></tr>");
            } else if (vt == VulnerabilityType.REAL_TIME_WHITELISTING || vt == VulnerabilityType.TEXT_FIELDS ||
                    vt == VulnerabilityType.RMI_DETECTION || vt == VulnerabilityType.VULNERABILITIES) {
                // These four types get no row. The first two are shown only through the
                // library-only rows above.
                continue;
            } else {
                Analyzer analyzer = getAnalyzer(vt);

                Rule rule = app.getRule(vt);
                appendRowHeader(sb, vt);
                sb.append("<td").append(iastDisabled ? " style='display:none'>" : ">");
                // The switch appears only when an analyzer exists, it can detect, and detection is
                // not disabled; otherwise the cell stays empty. When unlicensed, the anchor has no
                // setConfig class or data-url, and the switch is drawn locked.
                if (analyzer != null && analyzer.canDetect() && !iastDisabled) {
                    String switchType;
                    switchType = rule.getDetectionPolicy() == DetectionPolicy.ON ? "Disable" : "Enable";

                    sb.append("<a href=\"javascript:;\" ");
                    if (!iastUnlicensed) {
                        sb.append("class=\"setConfig\" ")
                                .append("data-url=\"")
                                .append("../").append("control/")
                                .append("analyzers").append("/").append("status").append("/")
                                .append(vt).append('/').append(switchType.toLowerCase()).append("\">");
                    } else {
                        sb.append(">");
                    }
                    sb.append(switchHtml(rule.getDetectionPolicy() == DetectionPolicy.ON, iastUnlicensed))
                            .append("</a>");
                }
                sb.append("</td>");
                if (raspStatus != ProductLicense.LicenseStatus.DISABLED) {
                    sb.append("<td>");
                    boolean libraryRule = app.getLibraryRule(vt) != null;
                    // Without an analyzer, the default protection is NONE and no rule select is
                    // emitted. When both a rule select and a library select appear, they are
                    // labelled "(Agent)" and "(Library)". When only one appears, it has no label.
                    ProtectionType defaultProtection = analyzer != null ? analyzer.canBlock() : ProtectionType.NONE;
                    if (defaultProtection != ProtectionType.NONE) {
                        appendProtectionSelect(sb, vt.toString(), rule.getProtectionPolicy(), defaultProtection, raspStatus == ProductLicense.LicenseStatus.UNLICENSED);
                        if (libraryRule) {
                            sb.append(" (Agent)<br>");
                        }
                    }
                    if (libraryRule) {
                        ProtectionPolicy protectionPolicy = app.getLibraryRule(vt).getProtectionPolicy();
                        appendProtectionSelect(sb, "LIBRARY-" + vt.toString(), protectionPolicy, ProtectionType.BLOCK, raspStatus == ProductLicense.LicenseStatus.UNLICENSED);

                        if (defaultProtection != ProtectionType.NONE) {
                            sb.append(" (Library)");
                        }
                    }
                } else {
                    sb.append("<td style='display:none'>");
                }
                sb.append("</td></tr>");
            }
        }

        return sb.toString();
    }

    /**
     * Uses the type's own name as the key for its help file.
     */
    private static void appendRowHeader(StringBuilder sb, VulnerabilityType vt) {
        appendRowHeaderWithKey(sb, vt, vt.toString());
    }

    /**
     * The first link's href is the type name, the same string handle matches to render that type's
     * status page. The second link opens the help file that VulnerabilityFile names for the key,
     * under "../static/help/".
     */
    private static void appendRowHeaderWithKey(StringBuilder sb, VulnerabilityType vt, String key) {
        sb.append("<tr>")
                .append("<td>")
                .append("<a target=\"_blank\" href=\"").append(vt).append("\">").append(vt.getDisplayName()).append("</a>")
                .append("<a target=\"_blank\" href=\"").append("../").append("static/help/").append(VulnerabilityFile.getFileName(key)).append("\">")
                .append("<img class=\"hdiv-image-info\">")
                .append("</a>")
                .append("</td>");
    }


    private static void appendProtectionSelect(StringBuilder sb, String analyzerId, ProtectionPolicy policy, ProtectionType protectionType, boolean raspUnlicensed) {
        sb.append(protectionSelectHtml(analyzerId, policy, protectionType, raspUnlicensed));
    }

    /**
     * The checkbox is checked when enabled is true. When unlicensed, the label gets an onclick
     * that returns false, which stops the toggle, and the slider gets the disabled class.
     */
    private static String switchHtml(boolean enabled, boolean unlicensed) {
        String checked = enabled ? "checked" : "";
        return "<label class=\"hdiv-switch\" "
                + (unlicensed ? " onclick='javascript:return false;'" : "") + " >" +
                "<input type=\"checkbox\" " + checked + ">" +
                "<div class=\"" + (unlicensed ? "hdiv-slider-disabled" : "hdiv-slider") + " round \"></div>" +
                "</label>";
    }

    /**
     * BLOCK or CAPTCHA types get OFF, MONITOR and BLOCK options, and CAPTCHA also gets a CAPTCHA
     * option. Any other type gets only OFF and a BLOCK value labelled "PATCH". For example, type
     * BLOCK with policy MONITOR gives three options with MONITOR selected. The id is "protection_"
     * plus the analyzer id, and the data-url ends in "blocking/" plus that id.
     */
    private static String protectionSelectHtml(String analyzerId, ProtectionPolicy policy, ProtectionType protectionType, boolean raspUnlicensed) {
        boolean blockable = protectionType == ProtectionType.BLOCK || protectionType == ProtectionType.CAPTCHA;

        return "<select " + (raspUnlicensed ? "disabled='disabled'" : "") + " class='notFocusOutAjax' id='protection_" + analyzerId + "' data-url=\"../" + "control/" + "analyzers" + "/" + "blocking"
                + "/" + analyzerId + "\" onchange='protectionPolicyChange(\"protection_" + analyzerId + "\")'>\n" +
                "\t\t  <option value=\"OFF\"" + (policy == ProtectionPolicy.OFF ? "selected" : "") + ">OFF</option>\n" +
                (blockable ? "\t\t  <option value=\"MONITOR\"" + (policy == ProtectionPolicy.MONITOR ? "selected" : "") + ">MONITOR</option>\n" : "") +
                "\t\t  <option value=\"BLOCK\"" + (policy == ProtectionPolicy.BLOCK ? "selected" : "") + ">" + (blockable ? "BLOCK" : "PATCH") + "</option>\n" +
                (protectionType == ProtectionType.CAPTCHA ? "\t\t  <option value=\"CAPTCHA\"" + (policy == ProtectionPolicy.CAPTCHA ? "selected" : "") + ">CAPTCHA</option>\n" : "") +
                "\t\t</select>";

    }

    /**
     * Returns empty when the date is the epoch sentinel. Otherwise it prints the date in
     * Date.toString's default format.
     */
    private static String lastConfigDateHtml() {
        Date lastConfigDate = lastConfigDate();
        if (EPOCH_DATE.equals(lastConfigDate)) {
            return "";
        }
        return "<span>Last configuration date: " + lastConfigDate + "</span>";
    }

    /**
     * Shows nothing without a real configuration date. When remote configuration is enabled, it
     * shows the unlock class with the title "Configuration unlocked"; otherwise it shows the lock
     * class with "Configuration locked".
     */
    private static String lockHtml() {
        Date lastConfigDate = lastConfigDate();
        if (EPOCH_DATE.equals(lastConfigDate)) {
            return "";
        }

        String className = ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled() ? "show-unlock-button" : "show-lock-button";
        String title = ConfigProperty.HDIV_REMOTE_CONFIG_ENABLED.isEnabled() ? "Configuration unlocked" : "Configuration locked";

        return "<a href=\"#\" class=\"" + className + "\" title=\"" + title + "\"></a>";
    }

    /**
     * Returns the facade's last configuration date, or the epoch sentinel when no facade is
     * registered.
     */
    private static Date lastConfigDate() {
        AnalyzersConfigFacade config = analyzersConfig();
        if (null != config) {
            return config.getLastConfigDate();
        }
        return EPOCH_DATE;
    }


}
