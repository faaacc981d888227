/*
 * Forwards response events (header sets, redirects, added cookies) to the HttpAnalyzer list in
 * analyzers, inside a Transaction that subclasses supply through currentTransaction. String header
 * values and cookies pass through the analyzers in list order, each one receiving the previous
 * one's output, while int and date headers are only reported and returned unchanged. Location
 * headers and redirect targets are then URL-encoded through the subclass's encodeValue according
 * to the AUTO_ENCODE_LINKS entries, and CSP header values may be replaced.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velriren.ee.commons.analyzers.Cookie;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.Transaction;
import org.velriren.ee.commons.config.ConfigProperty;

abstract class ResponseCallbacksImpl implements ResponseCallbacks {

    /**
     * Checked by isLocationHeader with a case-insensitive linear scan, not a set lookup.
     */
    private static final Set<String> locationHeaders =
            new HashSet(Arrays.asList(new String[] { "Spring-Redirect-URL", "Location" }));

    private static final boolean changeCspHeaders = ConfigProperty.TOOLBAR_CHANGE_CSP_HEADERS.isEnabled();

    static final String[] cspHeaderNames = new String[] { "content-security-policy", "x-content-security-policy",
            "x-webkit-csp", "content-security-policy-report-only" };

    /**
     * Entries come from splitting the config value on commas; isRedirectEncoded and
     * isHredirectEncoded compare them exactly, without trimming or case folding.
     */
    private static Set<String> autoEncodeLinks =
            new HashSet(Arrays.asList(ConfigProperty.AUTO_ENCODE_LINKS.getValue().split(",")));

    /**
     * Must be set by the subclass before any callback runs, since every loop reads its size.
     */
    protected List<HttpAnalyzer> analyzers;

    /**
     * CSP values are replaced only when both this flag and changeCspHeaders are true.
     */
    private boolean cspFixed;

    public static boolean isLocationHeader(String header) {
        for (String candidate : locationHeaders)
            if (candidate.equalsIgnoreCase(header))
                return true;
        return false;
    }

    @Override
    public void fixCSPHeader(boolean fixed) {
        this.cspFixed = fixed;
    }

    @Override
    public int setIntHeader(String header, int value) {

        // try-with-resources closes the transaction once the analyzers have run, even if one of
        // them throws.
        try (Transaction ctx = currentTransaction()) {
            final Context context = ctx.getContext();

            for (int i = 0; i < analyzers.size(); i++) {
                analyzers.get(i).onIntHeaderSet(context, header, value);
            }
        }

        return value;
    }

    @Override
    public long setDateHeader(String header, long date) {

        try (Transaction ctx = currentTransaction()) {
            final Context context = ctx.getContext();

            for (int i = 0; i < analyzers.size(); i++) {
                analyzers.get(i).onDateHeaderSet(context, header, date);
            }
        }

        return date;
    }

    @Override
    public String setHeader(String result, String value) {

        try (Transaction ctx = currentTransaction()) {
            final Context context = ctx.getContext();

            for (int i = 0; i < analyzers.size(); i++) {
                // Chaining: with analyzers A then B, B receives the value A returned, and the last
                // result is what gets filtered.
                value = analyzers.get(i).onHeaderSet(context, result, value);
            }
        }

        // Filtering runs after the transaction is closed, on the final chained value.
        return filterHeaderValue(result, value);
    }

    @Override
    public String encodeUrl(String location) {
        return encodeValue(location, isRedirectEncoded());
    }

    @Override
    public String sendRedirect(String result) {

        try (Transaction currentTransaction = currentTransaction()) {

            final Context context = currentTransaction.getContext();

            for (int i = 0; i < analyzers.size(); i++) {
                HttpAnalyzer analyzer = analyzers.get(i);
                analyzer.onRedirectOccurred(context, result);
            }
        }

        // Analyzers see the unencoded target; encoding happens only if "REDIRECT" is listed.
        return encodeValue(result, isRedirectEncoded());
    }

    @Override
    public Cookie addCookie(Cookie cookie) {

        try (Transaction currentTransaction = currentTransaction()) {
            final Context context = currentTransaction.getContext();

            for (int i = 0; i < analyzers.size(); i++) {
                HttpAnalyzer analyzer = analyzers.get(i);
                // Each analyzer may return a different cookie, which the next analyzer receives.
                cookie = analyzer.onCookieAdded(context, cookie);
            }
        }

        return cookie;
    }

    abstract Transaction currentTransaction();

    abstract String encodeValue(String location, boolean prepare);

    private String filterHeaderValue(String header, String value) {
        // For example, "Content-Security-Policy" becomes "*" when both CSP flags are on.
        if (changeCspHeaders && isCspHeader(header))
            return "*";

        // Location headers use the separate "HREDIRECT" entry, so they can be encoded
        // independently of sendRedirect.
        if (isLocationHeader(header))
            return encodeValue(value, isHredirectEncoded());

        return value;
    }

    private boolean isCspHeader(String header) {
        // While cspFixed is false, every header is treated as non-CSP.
        if (this.cspFixed)
            for (String candidate : cspHeaderNames)
                if (candidate.equalsIgnoreCase(header))
                    return true;
        return false;
    }

    private boolean isRedirectEncoded() {
        return autoEncodeLinks.contains("REDIRECT");
    }

    private boolean isHredirectEncoded() {
        return autoEncodeLinks.contains("HREDIRECT");
    }

}
