/*
 * Collects Content-Security-Policy directives from response headers and META tags and judges the
 * combined policy. applyHeader and applyHeaderValue first pass the name to headerState, which
 * records that a CSP header was seen. Then, if the name is one of the CSP header names, they parse
 * the policy text into the shared CspInstruction. Parsing revisits only directives not yet marked
 * secure, so the outcome depends on the order in which policies arrive. isSatisfied and getValue
 * read the same flags, one to decide and the other to describe.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

import org.velriren.ee.commons.StringUtils;

public class CspPolicyValidator implements AnalysisState {

    /**
     * Shared by all headers and META tags fed to this validator; parsePolicy never turns a true
     * flag back to false.
     */
    CspInstruction policy = new CspInstruction();

    /**
     * Records whether any CSP header, the report-only one included, was seen; isSatisfied checks
     * it before judging the policy.
     */
    CspHeaderState headerState = new CspHeaderState();

    @Override
    public String getValue() {
        // Builds one message line per failing check, using the same default-src rule as
        // allDirectivesSecure, then appends the CspInstruction dump. These checks must be kept in
        // step with isSatisfied and allDirectivesSecure.
        StringBuilder str = new StringBuilder();
        if (!policy.isFormActionSecure()) {
            str.append("Form action insecure or not present").append("\n");
        }
        if (!policy.isFrameAncestorsSecure()) {
            str.append("Frame ancestors insecure or not present").append("\n");
        }
        if (!policy.isPluginTypesSecure()) {
            str.append("Plugin types insecure or not present").append("\n");
        }
        if (!policy.isReflectedXssSecure()) {
            str.append("Reflect XSS protection is disabled").append("\n");
        }
        if (!policy.isBaseUriSecure()) {
            str.append("Base uri insecure or not present").append("\n");
        }
        if (!policy.isRefererSecure()) {
            str.append("Referer insecure, unsafe or not present").append("\n");
        }
        // With a secure default-src, a fetch directive may be missing (null or empty) but must be
        // secure when present. Otherwise all seven must be present and secure.
        if (policy.isDefaultSrcSecure()) {
            if (!(policy.isChildSrcSecure() || isMissing(policy.getChildSrcValue())) || !(policy.isFrameSrcSecure() || isMissing(policy.getFrameSrcValue()))) {
                str.append("Child src is not secure and not empty or " + "frame src is not secur and is not empty").append("\n");
            }
            if (!(policy.isConnectSrcSecure() || isMissing(policy.getConnectSrcValue()))) {
                str.append("Connect src is not secure and not empty").append("\n");
            }
            if (!(policy.isMediaSrcSecure() || isMissing(policy.getMediaSrcValue()))) {
                str.append("Media src is not secure and not empty").append("\n");
            }
            if (!(policy.isObjectSrcSecure() || isMissing(policy.getObjectSrcValue()))) {
                str.append("Object src is not secure and not empty").append("\n");
            }
            if (!(policy.isScriptSrcSecure() || isMissing(policy.getScriptSrcValue()))) {
                str.append("Script src is not secure and not empty").append("\n");
            }
            if (!(policy.isStyleSrcSecure() || isMissing(policy.getStyleSrcValue()))) {
                str.append("Style src is not secure and not empty").append("\n");
            }
        } else {
            if (!(policy.isChildSrcSecure() && policy.isConnectSrcSecure() && policy.isFrameSrcSecure() && policy.isMediaSrcSecure()
                    && policy.isObjectSrcSecure() && policy.isScriptSrcSecure() && policy.isStyleSrcSecure())) {
                str.append("Child, Connect, Frame, Media, Object, Script, or Style src").append("\n");
            }
        }

        str.append(policy.toString());
        return str.toString();
    }

    @Override
    public boolean isSatisfied() {
        // Until headerState is satisfied, the policy is not judged and true is returned, so an
        // empty CspInstruction does not fail on its own.
        if (!headerState.isSatisfied()) {
            return true;
        }

        return policy.isFormActionSecure() && policy.isFrameAncestorsSecure() && policy.isPluginTypesSecure() && policy.isReflectedXssSecure()
                && policy.isBaseUriSecure() && policy.isRefererSecure() && allDirectivesSecure();
    }

    private void parsePolicy(String policyString) {
        String policyStringLower = policyString.toLowerCase();
        // Computed once over the whole lower-cased policy. Every directive value is a substring of
        // that policy, so noWildcard || hasNoWildcard(value) gives the same answer as checking the
        // value alone.
        boolean noWildcard = hasNoWildcard(policyStringLower);

        // Each directive is evaluated only while its flag is false. A secure verdict from an
        // earlier policy is kept, while an insecure one is replaced, value included, by the next
        // policy. Example: "script-src 'self'" followed by "script-src *" leaves script-src secure
        // with value "'self'".
        if (!policy.isBaseUriSecure()) {
            String value = extractDirective(CspInstruction.BASE_URI, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setBaseUriSecure(isSecure);
            policy.setBaseUriValue(value);
        }
        if (!policy.isDefaultSrcSecure()) {
            String value = extractDirective(CspInstruction.DEFAULT_SRC, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setDefaultSrcSecure(isSecure);
            policy.setDefaultSrcValue(value);
        }
        if (!policy.isChildSrcSecure()) {
            String value = extractDirective(CspInstruction.CHILD_SRC, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setChildSrcSecure(isSecure);
            policy.setChildSrcValue(value);
        }
        if (!policy.isConnectSrcSecure()) {
            String value = extractDirective(CspInstruction.CONNECT_SRC, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setConnectSrcSecure(isSecure);
            policy.setConnectSrcValue(value);
        }
        if (!policy.isFrameSrcSecure()) {
            String value = extractDirective(CspInstruction.FRAME_SRC, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setFrameSrcSecure(isSecure);
            policy.setFrameSrcValue(value);
        }
        if (!policy.isMediaSrcSecure()) {
            String value = extractDirective(CspInstruction.MEDIA_SRC, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setMediaSrcSecure(isSecure);
            policy.setMediaSrcValue(value);
        }
        if (!policy.isObjectSrcSecure()) {
            String value = extractDirective(CspInstruction.OBJECT_SRC, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setObjectSrcSecure(isSecure);
            policy.setObjectSrcValue(value);
        }
        if (!policy.isScriptSrcSecure()) {
            String value = extractDirective(CspInstruction.SCRIPT_SRC, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value)) && hasNoUnsafeScripts(value);
            policy.setScriptSrcSecure(isSecure);
            policy.setScriptSrcValue(value);
        }
        if (!policy.isStyleSrcSecure()) {
            String value = extractDirective(CspInstruction.STYLE_SRC, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value)) && hasNoUnsafeScripts(value);
            policy.setStyleSrcSecure(isSecure);
            policy.setStyleSrcValue(value);
        }
        if (!policy.isFormActionSecure()) {
            String value = extractDirective(CspInstruction.FORM_ACTION, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setFormActionSecure(isSecure);
            policy.setFormActionValue(value);
        }
        if (!policy.isFrameAncestorsSecure()) {
            String value = extractDirective(CspInstruction.FRAME_ANCESTORS, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setFrameAncestorsSecure(isSecure);
            policy.setFrameAncestorsValue(value);
        }
        if (!policy.isPluginTypesSecure()) {
            String value = extractDirective(CspInstruction.PLUGIN_TYPES, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value));
            policy.setPluginTypesSecure(isSecure);
            policy.setPluginTypesValue(value);
        }
        if (!policy.isReflectedXssSecure()) {
            String value = extractDirective(CspInstruction.REFLECTED_XSS, policyStringLower);
            // No wildcard or emptiness test applies here; only the exact text "1" counts.
            boolean isSecure = "1".equals(value);
            policy.setReflectedXssSecure(isSecure);
            policy.setReflectedXssValue(value);
        }
        if (!policy.isRefererSecure()) {
            String value = extractDirective(CspInstruction.REFERER, policyStringLower);
            boolean isSecure = !isMissing(value) && (noWildcard || hasNoWildcard(value)) && hasNoUnsafeUrl(value);
            policy.setRefererSecure(isSecure);
            policy.setRefererValue(value);
        }

    }

    /**
     * Takes the first occurrence of the name anywhere in the policy, skips the name and one
     * separator character, and reads up to the next ";". For "default-src 'self'; script-src x"
     * and script-src, the name starts at 20 and the value at 31; with no ";" after it, the value
     * is "x". Math.min stops a name at the very end from running past the string, giving "".
     * Returns null when the name is absent.
     */
    private String extractDirective(String name, String policyString) {
        String value = null;
        int indexFormAction = policyString.indexOf(name);
        if (indexFormAction != -1) {
            int start = Math.min(indexFormAction + (name.length() + 1), policyString.length());
            int end = policyString.indexOf(';', start);
            if (end == -1) {
                value = policyString.substring(start);
            } else {
                value = policyString.substring(start, end);
            }
        }
        return value;
    }

    /**
     * Plain substring tests, so a "*" anywhere in the tested text counts as a wildcard.
     */
    private boolean hasNoWildcard(String policyString) {
        return !policyString.contains("*");
    }

    private boolean hasNoUnsafeScripts(String policyString) {
        return !policyString.contains("unsafe-inline") && !policyString.contains("unsafe-eval");
    }

    private boolean hasNoUnsafeUrl(String policyString) {
        return !policyString.contains("unsafe-url");
    }

    /**
     * Receives a directive value despite the parameter name; null and empty both count as missing.
     */
    boolean isMissing(String directiveName) {
        return !StringUtils.hasLength(directiveName);
    }

    /**
     * Makes the same decision as the directive part of getValue and returns false at the first
     * failing directive.
     */
    boolean allDirectivesSecure() {
        if (policy.isDefaultSrcSecure()) {
            if (!(policy.isChildSrcSecure() || isMissing(policy.getChildSrcValue())) || !(policy.isFrameSrcSecure() || isMissing(policy.getFrameSrcValue()))) {
                return false;
            }
            if (!(policy.isConnectSrcSecure() || isMissing(policy.getConnectSrcValue()))) {
                return false;
            }
            if (!(policy.isMediaSrcSecure() || isMissing(policy.getMediaSrcValue()))) {
                return false;
            }
            if (!(policy.isObjectSrcSecure() || isMissing(policy.getObjectSrcValue()))) {
                return false;
            }
            if (!(policy.isScriptSrcSecure() || isMissing(policy.getScriptSrcValue()))) {
                return false;
            }
            if (!(policy.isStyleSrcSecure() || isMissing(policy.getStyleSrcValue()))) {
                return false;
            }
        } else {
            if (!(policy.isChildSrcSecure() && policy.isConnectSrcSecure() && policy.isFrameSrcSecure() && policy.isMediaSrcSecure()
                    && policy.isObjectSrcSecure() && policy.isScriptSrcSecure() && policy.isStyleSrcSecure())) {
                return false;
            }
        }
        return true;

    }

    /**
     * Only the three CSP names qualify. The report-only header updates headerState, but its policy
     * text is not parsed.
     */
    private boolean isCspHeader(String name) {
        return StringUtils.inList(CspHeaderState.CSP_HEADER_NAMES, name.toLowerCase());
    }

    /**
     * For META tags, the name to match arrives as metaTagValue and the policy text as headerValue.
     * headerState is updated for every tag before any parsing.
     */
    protected void applyHeaderValue(String metaTagName, String metaTagValue, String headerValue) {
        headerState.checkHeaderValue(metaTagName, metaTagValue, headerValue);

        if (isCspHeader(metaTagValue)) {
            parsePolicy(headerValue);
        }
    }

    /**
     * headerState sees every header, CSP or not, before the policy check.
     */
    void applyHeader(String name, String value) {
        headerState.checkHeader(name, value);

        if (isCspHeader(name)) {
            parsePolicy(value);
        }
    }
}
