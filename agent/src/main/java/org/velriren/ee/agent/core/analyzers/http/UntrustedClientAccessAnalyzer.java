package org.velriren.ee.agent.core.analyzers.http;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.IOUtils;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ProtectionPolicy;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Client protection: adds to every HTML page the client script (domaincheck.js, packed in the agent jar) that
 * watches the domains the page accesses. The script reads its configuration from the
 * ${HDIV_CLIENT_PROTECTION_CONFIG} placeholder.
 */
public class UntrustedClientAccessAnalyzer extends RequestAnalyzer {

    static final String SCRIPT_RESOURCE = "domaincheck.js";

    static final String CONFIG_PLACEHOLDER = "${HDIV_CLIENT_PROTECTION_CONFIG}";

    private static final Pattern BODY_CLOSE = Pattern.compile("<\\s*/\\s*body\\s*>", Pattern.CASE_INSENSITIVE);

    /** The script of the agent jar, null when it could not be read */
    private String scriptCode;

    private boolean scriptRead;

    public UntrustedClientAccessAnalyzer() {
        super(VulnerabilityType.INSECURE_CLIENT_DOMAIN);
    }

    @Override
    public boolean canDetect() {
        return false;
    }

    @Override
    public ProtectionType canBlock() {
        return ProtectionType.BLOCK;
    }

    @Override
    public HttpAnalyzer.ResponseProcessorType getResponseProcessorType() {
        return HttpAnalyzer.ResponseProcessorType.CONTENT;
    }

    /**
     * Inserts the script before the closing body tag of HTML pages, while protection is on for the application.
     */
    @Override
    public void onResponseEnd(Context context, HttpResponse response, ResponseContent content) {
        Application application = context.getApplication();
        if (application == null || content.isEmpty() || !content.isHtml()) {
            return;
        }
        ProtectionPolicy policy = getState().getAppProtectionPolicy(application);
        if (!policy.isActive()) {
            return;
        }
        String script = getScript(policy, policy.isBlock());
        if (script == null) {
            return;
        }
        ResponseContent.Data data = content.get();
        String page = data.asString();
        Matcher matcher = BODY_CLOSE.matcher(page);
        if (matcher.find()) {
            data.set(page.substring(0, matcher.start()) + script + page.substring(matcher.start()));
        }
    }

    /**
     * @return the script tag to add to the pages, or null when there is none
     */
    protected String getScript(ProtectionPolicy policy, boolean blockEnabled) {
        String code = readScript();
        if (code == null) {
            return null;
        }
        return "<script>" + code.replace(CONFIG_PLACEHOLDER, buildConfigJson(policy, blockEnabled)) + "</script>";
    }

    /**
     * The configuration handed to the script: the protection policy and whether accesses are blocked.
     */
    protected String buildConfigJson(ProtectionPolicy policy, boolean blockEnabled) {
        return "{\"policy\":\"" + policy + "\",\"block\":" + blockEnabled + "}";
    }

    private synchronized String readScript() {
        if (!scriptRead) {
            scriptRead = true;
            try {
                scriptCode = IOUtils.toString(IOUtils.getJarEntryInputStream(SCRIPT_RESOURCE), "UTF-8");
            } catch (IOException e) {
                log.warn("Client protection script not available: " + e.getMessage());
            }
        }
        return scriptCode;
    }
}
