package org.velriren.ee.devtool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.DevtoolData;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.client.Dependency;
import org.velriren.ee.commons.client.Vulnerabilities;
import org.velriren.ee.commons.client.Vulnerability;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.commons.threat.VulnerableDependency;

/**
 * Reads the devtool pages and templates, which the agent jar holds under this package
 * (org/velriren/ee/devtool/...), and turns a parsed trace log into toolbar data.
 */
public class DevtoolUtils {

    private static final Logger LOG = LoggerFactory.getLogger("DevtoolUtils");

    private static final String TOOLBAR_PATH = "toolbar/";

    /** Toolbar for data without a known request (the trace log). */
    public static final String minimalToolbar = readHtmlFile(TOOLBAR_PATH + "minimal.html");

    public static final String compactToolbar = readHtmlFile(TOOLBAR_PATH + "compact.html");

    public static final String fullToolbar = readHtmlFile(TOOLBAR_PATH + "full.html");

    private DevtoolUtils() {
    }

    public static HtmlTemplate templator(String text) {
        return new HtmlTemplate(text);
    }

    /**
     * One of the numbered toolbar fragments: 2 vulnerability, 3 dependency, 4 query, 6 HTTP call,
     * 10 attack.
     */
    public static HtmlTemplate fragmentTemplate(int number) {
        return templator(readHtmlFile(TOOLBAR_PATH + "fragment" + number + ".html"));
    }

    /**
     * The text of a devtool resource, by its path under this package, or null when there is none.
     */
    public static String readHtmlFile(String path) {
        if (path.contains("..")) {
            return null;
        }
        InputStream in = DevtoolUtils.class.getResourceAsStream(path);
        if (in == null) {
            LOG.debug("Devtool resource not found: " + path);
            return null;
        }
        try {
            return IOUtils.toString(in);
        } catch (IOException e) {
            LOG.warn("Error reading devtool resource " + path, e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * The findings of the trace log that belong to the given application (all of them when it is
     * null), as the data of one request of unknown URI.
     */
    public static List<DevtoolData> getTraceFileDevtoolData(Vulnerabilities vulnerabilities, String appName) {
        DevtoolData data = new DevtoolData();
        for (Vulnerability v : vulnerabilities.getVulnerabilities()) {
            if (belongs(appName, v.getAppName()) && v.getType() != null) {
                try {
                    data.addVulnerability(new SourceCodeVulnerability(null,
                            v.getOrigin() == null ? VulnerabilityOrigin.REQUEST : VulnerabilityOrigin.valueOf(v.getOrigin()),
                            VulnerabilityType.valueOf(v.getType()), new RequestInfo(v.getUrl()), v.getParameterName(),
                            v.getParameterValue(), originType(v.getParameterType()), v.getTaintedValue(),
                            v.getClassName(), v.getLineNumber(), v.getScore(), v.getHash()));
                } catch (IllegalArgumentException e) {
                    LOG.debug("Trace entry skipped: " + v, e);
                }
            }
        }
        for (Vulnerabilities.Attack a : vulnerabilities.getAttacks()) {
            if (belongs(appName, a.getAppName())) {
                AttackLog attack = new AttackLog(a.getEventDate(), a.getType(), a.getUrl(), a.getParamName(),
                        a.getParamValue(), null, null, null, null, null, a.getValidationRule(), a.getVulnerabilityHash());
                if (a.getActionTaken() != null) {
                    try {
                        attack.setActionTaken(AttackLog.ActionTaken.valueOf(a.getActionTaken()));
                    } catch (IllegalArgumentException e) {
                        // left unset: shown as blocked
                    }
                }
                data.addAttackLog(attack);
            }
        }
        List<VulnerableDependency> dependencies = new ArrayList<VulnerableDependency>();
        for (Dependency d : vulnerabilities.getDependencies()) {
            if (belongs(appName, d.getAppName()) && d.getCveNumber() != null) {
                dependencies.add(new VulnerableDependency(d.getCveNumber(), d.getDescription(), null, null,
                        d.getDependency(), d.getScore(), null));
            }
        }
        data.addInitialVulnerableDependencies(dependencies);
        return Collections.singletonList(data);
    }

    private static boolean belongs(String appName, String entryApp) {
        return appName == null || appName.equals(entryApp);
    }

    private static VulnerabilityOriginType originType(String name) {
        if (name != null) {
            for (VulnerabilityOriginType type : VulnerabilityOriginType.values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        return null;
    }
}
