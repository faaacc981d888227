/*
 * Holds the Content-Security-Policy directive state that CspPolicyValidator gathers. For each
 * directive there is a name constant used as the search key, a flag telling whether its value
 * passed the checks, and the raw extracted value. Fields start as false and null, so a directive
 * never seen counts as insecure and missing. CspPolicyValidator re-parses only the directives
 * whose flag is still false.
 */
package org.velriren.ee.agent.core.analyzers.http.headers;

public class CspInstruction {
    /**
     * Used by extractDirective as a plain substring key in the lower-cased policy, so each name
     * constant must be lower case.
     */
    public static final String BASE_URI = "base-uri";

    /**
     * Set to true when a policy held a non-empty base-uri value without "*". parsePolicy never
     * revisits a directive once its flag is true.
     */
    boolean baseUriSecure;

    /**
     * The text after "base-uri" and one separator character, up to the next ";". For example,
     * "base-uri 'self';" gives "'self'". The value is null when the directive is absent.
     */
    String baseUriValue;

    public static final String DEFAULT_SRC = "default-src";

    /**
     * When true, CspPolicyValidator lets the fetch directives (child, connect, frame, media,
     * object, script, style) be absent. When false, each of them must be present and secure.
     */
    boolean defaultSrcSecure;

    String defaultSrcValue;

    public static final String CHILD_SRC = "child-src";

    /**
     * Child and frame sources are checked together: with a secure default-src, either one being
     * present but insecure fails the policy.
     */
    boolean childSrcSecure;

    String childSrcValue;

    public static final String CONNECT_SRC = "connect-src";

    boolean connectSrcSecure;

    /**
     * Null or empty means missing. With a secure default-src, that is accepted in place of a
     * secure connect-src.
     */
    String connectSrcValue;

    public static final String FRAME_SRC = "frame-src";

    boolean frameSrcSecure;

    String frameSrcValue;

    public static final String MEDIA_SRC = "media-src";

    boolean mediaSrcSecure;

    String mediaSrcValue;

    public static final String OBJECT_SRC = "object-src";

    boolean objectSrcSecure;

    String objectSrcValue;

    public static final String SCRIPT_SRC = "script-src";

    /**
     * Besides being a non-empty value without "*", a secure script-src value must contain neither
     * "unsafe-inline" nor "unsafe-eval".
     */
    boolean scriptSrcSecure;

    String scriptSrcValue;

    public static final String STYLE_SRC = "style-src";

    /**
     * Checked with the same unsafe-inline and unsafe-eval rule as script-src.
     */
    boolean styleSrcSecure;

    String styleSrcValue;

    public static final String FORM_ACTION = "form-action";

    /**
     * Form action, frame ancestors, plugin types, base uri, reflected XSS and referer must all be
     * secure for the policy to pass, whatever default-src says.
     */
    boolean formActionSecure;

    String formActionValue;

    public static final String FRAME_ANCESTORS = "frame-ancestors";

    boolean frameAncestorsSecure;

    String frameAncestorsValue;

    public static final String PLUGIN_TYPES = "plugin-types";

    boolean pluginTypesSecure;

    String pluginTypesValue;

    public static final String REFLECTED_XSS = "reflected-xss";

    /**
     * Secure only when the extracted value is exactly "1". "reflected-xss 1;" passes, but
     * "reflected-xss 1 ;" keeps a trailing space ("1 ") and fails.
     */
    boolean reflectedXssSecure;

    String reflectedXssValue;

    public static final String REFERER = "referer";

    /**
     * A secure referer value must be non-empty, contain no "*" and not contain "unsafe-url".
     */
    boolean refererSecure;

    String refererValue;

    /**
     * CspPolicyValidator reads these flags both to decide whether to re-parse a directive and to
     * build its report.
     */
    public boolean isBaseUriSecure() {
        return baseUriSecure;
    }

    /**
     * Each Secure setter is paired with its Value setter in CspPolicyValidator.parsePolicy, which
     * writes both together.
     */
    public void setBaseUriSecure(boolean baseUriSecure) {
        this.baseUriSecure = baseUriSecure;
    }

    public String getBaseUriValue() {
        return baseUriValue;
    }

    public void setBaseUriValue(String baseUriValue) {
        this.baseUriValue = baseUriValue;
    }

    public boolean isDefaultSrcSecure() {
        return defaultSrcSecure;
    }

    public void setDefaultSrcSecure(boolean defaultSrcSecure) {
        this.defaultSrcSecure = defaultSrcSecure;
    }

    public String getDefaultSrcValue() {
        return defaultSrcValue;
    }

    public void setDefaultSrcValue(String defaultSrcValue) {
        this.defaultSrcValue = defaultSrcValue;
    }

    public boolean isChildSrcSecure() {
        return childSrcSecure;
    }

    public void setChildSrcSecure(boolean childSrcSecure) {
        this.childSrcSecure = childSrcSecure;
    }

    public String getChildSrcValue() {
        return childSrcValue;
    }

    public void setChildSrcValue(String childSrcValue) {
        this.childSrcValue = childSrcValue;
    }

    public boolean isConnectSrcSecure() {
        return connectSrcSecure;
    }

    public void setConnectSrcSecure(boolean connectSrcSecure) {
        this.connectSrcSecure = connectSrcSecure;
    }

    public String getConnectSrcValue() {
        return connectSrcValue;
    }

    public void setConnectSrcValue(String connectSrcValue) {
        this.connectSrcValue = connectSrcValue;
    }

    public boolean isFrameSrcSecure() {
        return frameSrcSecure;
    }

    public void setFrameSrcSecure(boolean frameSrcSecure) {
        this.frameSrcSecure = frameSrcSecure;
    }

    public String getFrameSrcValue() {
        return frameSrcValue;
    }

    public void setFrameSrcValue(String frameSrcValue) {
        this.frameSrcValue = frameSrcValue;
    }

    public boolean isMediaSrcSecure() {
        return mediaSrcSecure;
    }

    public void setMediaSrcSecure(boolean mediaSrcSecure) {
        this.mediaSrcSecure = mediaSrcSecure;
    }

    public String getMediaSrcValue() {
        return mediaSrcValue;
    }

    public void setMediaSrcValue(String mediaSrcValue) {
        this.mediaSrcValue = mediaSrcValue;
    }

    public boolean isObjectSrcSecure() {
        return objectSrcSecure;
    }

    public void setObjectSrcSecure(boolean objectSrcSecure) {
        this.objectSrcSecure = objectSrcSecure;
    }

    public String getObjectSrcValue() {
        return objectSrcValue;
    }

    public void setObjectSrcValue(String objectSrcValue) {
        this.objectSrcValue = objectSrcValue;
    }

    public boolean isScriptSrcSecure() {
        return scriptSrcSecure;
    }

    public void setScriptSrcSecure(boolean scriptSrcSecure) {
        this.scriptSrcSecure = scriptSrcSecure;
    }

    public String getScriptSrcValue() {
        return scriptSrcValue;
    }

    public void setScriptSrcValue(String scriptSrcValue) {
        this.scriptSrcValue = scriptSrcValue;
    }

    public boolean isStyleSrcSecure() {
        return styleSrcSecure;
    }

    public void setStyleSrcSecure(boolean styleSrcSecure) {
        this.styleSrcSecure = styleSrcSecure;
    }

    public String getStyleSrcValue() {
        return styleSrcValue;
    }

    public void setStyleSrcValue(String styleSrcValue) {
        this.styleSrcValue = styleSrcValue;
    }

    public boolean isFormActionSecure() {
        return formActionSecure;
    }

    public void setFormActionSecure(boolean formActionSecure) {
        this.formActionSecure = formActionSecure;
    }

    public String getFormActionValue() {
        return formActionValue;
    }

    public void setFormActionValue(String formActionValue) {
        this.formActionValue = formActionValue;
    }

    public boolean isFrameAncestorsSecure() {
        return frameAncestorsSecure;
    }

    public void setFrameAncestorsSecure(boolean frameAncestorsSecure) {
        this.frameAncestorsSecure = frameAncestorsSecure;
    }

    public String getFrameAncestorsValue() {
        return frameAncestorsValue;
    }

    public void setFrameAncestorsValue(String frameAncestorsValue) {
        this.frameAncestorsValue = frameAncestorsValue;
    }

    public boolean isPluginTypesSecure() {
        return pluginTypesSecure;
    }

    public void setPluginTypesSecure(boolean pluginTypesSecure) {
        this.pluginTypesSecure = pluginTypesSecure;
    }

    public String getPluginTypesValue() {
        return pluginTypesValue;
    }

    public void setPluginTypesValue(String pluginTypesValue) {
        this.pluginTypesValue = pluginTypesValue;
    }

    public boolean isReflectedXssSecure() {
        return reflectedXssSecure;
    }

    public void setReflectedXssSecure(boolean reflectedXssSecure) {
        this.reflectedXssSecure = reflectedXssSecure;
    }

    public String getReflectedXssValue() {
        return reflectedXssValue;
    }

    public void setReflectedXssValue(String reflectedXssValue) {
        this.reflectedXssValue = reflectedXssValue;
    }

    public boolean isRefererSecure() {
        return refererSecure;
    }

    public void setRefererSecure(boolean refererSecure) {
        this.refererSecure = refererSecure;
    }

    public String getRefererValue() {
        return refererValue;
    }

    public void setRefererValue(String refererValue) {
        this.refererValue = refererValue;
    }

    /**
     * Dumps every flag and value. CspPolicyValidator.getValue appends this text to the end of its
     * report, so changing the format changes the report output.
     */
    @Override
    public String toString() {
        return "CSPInstruction [baseUriSecure=" + baseUriSecure + ", baseUriValue=" + baseUriValue + ", defaultSrcSecure=" + defaultSrcSecure
                + ", defaultSrcValue=" + defaultSrcValue + ", childSrcSecure=" + childSrcSecure + ", childSrcValue=" + childSrcValue + ", connectSrcSecure="
                + connectSrcSecure + ", connectSrcValue=" + connectSrcValue + ", frameSrcSecure=" + frameSrcSecure + ", frameSrcValue=" + frameSrcValue + ", mediaSrcSecure="
                + mediaSrcSecure + ", mediaSrcValue=" + mediaSrcValue + ", objectSrcSecure=" + objectSrcSecure + ", objectSrcValue=" + objectSrcValue + ", scriptSrcSecure="
                + scriptSrcSecure + ", scriptSrcValue=" + scriptSrcValue + ", styleSrcSecure=" + styleSrcSecure + ", styleSrcValue=" + styleSrcValue + ", formActionSecure="
                + formActionSecure + ", formActionValue=" + formActionValue + ", frameAncestorsSecure=" + frameAncestorsSecure + ", frameAncestorsValue=" + frameAncestorsValue
                + ", pluginTypesSecure=" + pluginTypesSecure + ", pluginTypesValue=" + pluginTypesValue + ", reflectedXssSecure=" + reflectedXssSecure + ", reflectedXssValue="
                + reflectedXssValue + ", refererSecure=" + refererSecure + ", refererValue=" + refererValue + "]";
    }

}
