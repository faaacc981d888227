/*
 * Finds redirects whose target comes from request data. Both a Location header being set and a
 * redirect event pass the target to reportRedirect. That method strips any "_HDIV_" parameter and
 * looks the result up, with and without the application context path, among tainted objects of
 * REQUEST origin. On a match it submits a finding that carries an absolute URL and a display
 * string in which the tainted part is marked.
 */
package org.velriren.ee.agent.core.analyzers.http;

import org.velriren.ee.agent.core.analyzers.attack.WhitelistAnalyzer;
import org.velriren.ee.agent.core.analyzers.dataflow.StackTraceFilters;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.analyzers.http.ResponseWrapperHelper;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class UnvalidatedRedirectAnalyzer extends HttpBaseAnalyzer {

    protected UnvalidatedRedirectAnalyzer() {
        super(VulnerabilityType.UNVALIDATED_REDIRECT, new WhitelistAnalyzer());
    }

    @Override
    public String onHeaderSet(Context context, String name, String value) {
        // Only headers that ResponseWrapperHelper judges to be Location headers are checked, but
        // every header still reaches the superclass afterwards.
        if (ResponseWrapperHelper.isLocationHeader(name)) {
            reportRedirect(context, value);
        }
        return super.onHeaderSet(context, name, value);
    }

    @Override
    public void onRedirectOccurred(Context context, String value) {
        reportRedirect(context, value);
        super.onRedirectOccurred(context, value);
    }

    private void reportRedirect(Context context, String value) {

        String cleanedValue = value;
        // Removes a "_HDIV_" parameter before the taint lookup. After "?", everything from the "?"
        // on is cut, so "/a?_HDIV_x=1&b=2" becomes "/a". After "&", only that parameter goes, so
        // "/a?b=2&_HDIV_x=1&c=3" becomes "/a?b=2&c=3". A marker with neither prefix leaves the
        // value unchanged.
        if (value.indexOf("_HDIV_") != -1) {
            if (value.indexOf("?_HDIV_") != -1) {
                cleanedValue = value.substring(0, value.indexOf("?_HDIV_"));
            } else if (value.indexOf("&_HDIV_") != -1) {
                int tag = value.indexOf("&_HDIV_");
                int end = value.length();
                if (value.indexOf("&", tag + 1) != -1) {
                    end = value.indexOf("&", tag + 1);
                }
                cleanedValue = value.substring(0, tag) + value.substring(end, value.length());
            }
        }

        // Three candidates are tried in order: the cleaned value, then the value with every
        // occurrence of the context path removed, then the value with the context path plus "/"
        // removed. With context path "/shop", "/shop/cart" gives "/shop/cart", "/cart" and "cart".
        // Without an application nothing is reported.
        final Application application = context.getApplication();
        if (application != null) {

            // Get the tainting if any
            TaintedObject taintedValue = findRequestTaint(cleanedValue, cleanedValue.replace(application.getContextPath(), ""),
                    cleanedValue.replace(application.getContextPath() + "/", ""));

            String uri = "";
            if (taintedValue != null) {
                if (!cleanedValue.contains("http")) {
                    HttpRequest request = context.getRequest();
                    uri = "http://unknownHost";
                    if (request != null && request.getAbsoluteUri() != null) {
                        String absUri = request.getAbsoluteUri();
                        int index = absUri.indexOf(application.getContextPath());
                        if (index != -1) {
                            uri = absUri.substring(0, index);
                        }
                    }
                }
                // If we have found a request tainting, report an attack
                reporter.submitStackFrame(uri + (String) taintedValue.getValue(), replaceTainted(value, taintedValue),
                        aspectSupplier(StackTraceFilters.forVulnerability(getId())), getScore(taintedValue), taintedValue);
            }
        }
    }

    /**
     * Builds the display text from the original, uncleaned value. Text before the first occurrence
     * of the tainted string is kept and the rest is replaced by its formatted form, so
     * "/shop/cart?x=1" with taint "cart" gives "/shop/" plus the formatted taint. If the tainted
     * string is not found, only the formatted form is returned.
     */
    private String replaceTainted(final String value, final TaintedObject<?> taintedObject) {
        int start = value.indexOf(taintedObject.getValueAsString());
        if (start != -1) {
            return value.substring(0, start) + TaintedUtils.formatTainted(taintedObject);
        }
        return TaintedUtils.formatTainted(taintedObject);
    }

    /**
     * Returns the first candidate, in argument order, that getEqual maps to a tainted object of
     * REQUEST origin. Tainted objects of other origins are passed over, and null is returned when
     * there is no tainted-object store or no candidate matches.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private TaintedObject<String> findRequestTaint(final String... values) {
        TaintedObjects taintedObjects = getTaintedObjects();
        if (taintedObjects != null) {
            for (String searchedString : values) {
                final TaintedObject t = taintedObjects.getEqual(searchedString);
                if (t != null && t.getVulnerabilityOrigin() == VulnerabilityOrigin.REQUEST) {
                    return t;
                }
            }
        }
        return null;
    }

    @Override
    public ProtectionType canBlock() {
        return ProtectionType.BLOCK;
    }
}
