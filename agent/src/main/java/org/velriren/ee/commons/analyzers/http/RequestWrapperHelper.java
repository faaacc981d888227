/*
 * Records request data (parameters, headers, path info, the request URI, the query string and path
 * variables) as tainted character sequences in the shared TaintedObjects, each tagged with the
 * REQUEST origin and an origin type, and hands the value back to the caller. Names read as an
 * Enumeration are drained into a list, recorded, and returned as a new enumeration over the same
 * elements. Per-instance flags and a name set stop the URI, the path info and each header's values
 * from being recorded more than once by the same instance.
 */
package org.velriren.ee.commons.analyzers.http;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.velriren.ee.commons.LibraryPackages;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

public class RequestWrapperHelper {

    /**
     * Read once when the class loads; when it is off, setAttribute never records path variables
     * and always returns false.
     */
    private static final boolean pathVariablesEnabled = ConfigProperty.PATH_VARIABLES_ENABLED.isEnabled();
    /**
     * Full attribute name built from the Spring package prefix; setAttribute compares it with the
     * attribute name by exact equality.
     */
    private static final String pathVariablesAttribute =
            LibraryPackages.SPRING.qualify(".web.servlet.HandlerMapping.uriTemplateVariables");
    private final TaintedObjects taintedObjects;
    private boolean requestUriRecorded = false;
    private boolean pathInfoRecorded = false;
    /**
     * Header names whose values getHeaders has already recorded; Set.add returning false marks a
     * repeat.
     */
    private final Set<String> seenHeaderNames = new HashSet(2);

    public RequestWrapperHelper(TaintedObjects taintedObjects) {
        this.taintedObjects = taintedObjects;
    }

    /**
     * Parameter names are recorded with the name as both key and value, through taintNames.
     */
    public Enumeration<String> getParameterNames(List<String> toReturn) {
        return this.taintNames(toReturn, VulnerabilityOriginType.PARAMETER);
    }

    /**
     * Returns true only for the recognised path-variable map, after recording its entries; any
     * entry whose key or value is not a String is skipped, so {id="42", page=3} records only id ->
     * "42".
     */
    public boolean setAttribute(String name, Object value) {
        if (pathVariablesEnabled && value instanceof Map && pathVariablesAttribute.equals(name)) {
            Map map = (Map) value;
            Iterator it = map.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                    this.taintedObjects.addCharSequence(entry.getKey().toString(), entry.getValue().toString(),
                            VulnerabilityOrigin.REQUEST, VulnerabilityOriginType.PATH_VARIABLE);
                }
            }
            return true;
        } else
            return false;
    }

    /**
     * Only the first non-null value is recorded; null and later calls are passed back untouched.
     */
    public String getPathInfo(String pathInfo) {
        if (pathInfo != null && !this.pathInfoRecorded) {
            this.pathInfoRecorded = true;
            this.taintedObjects.addCharSequence("PathInfo", pathInfo, VulnerabilityOrigin.REQUEST,
                    VulnerabilityOriginType.PATH_VARIABLE);
        }
        return pathInfo;
    }

    /**
     * Same once-only rule as getPathInfo, but tracked by its own flag, so recording one does not
     * suppress the other.
     */
    public String getRequestURI(String uri) {
        if (uri != null && !this.requestUriRecorded) {
            this.requestUriRecorded = true;
            this.taintedObjects.addCharSequence("RequestURI", uri, VulnerabilityOrigin.REQUEST,
                    VulnerabilityOriginType.PATH_VARIABLE);
        }
        return uri;
    }

    public String getQueryString(String query) {
        if (query != null) {
            // Everything from the first "&Hd_St=" onward is cut off, so "a=1&Hd_St=x" is both
            // recorded and returned as "a=1"; unlike the URI, the query is recorded on every call.
            int st = query.indexOf("&Hd_St=");
            if (st != -1)
                query = query.substring(0, st);
            this.taintedObjects.addCharSequence("QueryString", query, VulnerabilityOrigin.REQUEST,
                    VulnerabilityOriginType.PARAMETER);
        }
        return query;
    }

    /**
     * No deduplication: each call records the name and value pair again.
     */
    public String getParameter(String name, String toReturn) {
        this.taintedObjects.addCharSequence(name, toReturn, VulnerabilityOrigin.REQUEST,
                VulnerabilityOriginType.PARAMETER);
        return toReturn;
    }

    public String getHeader(String header, String toReturn) {
        this.taintedObjects.addCharSequence(header, toReturn, VulnerabilityOrigin.REQUEST,
                VulnerabilityOriginType.HEADER);
        return toReturn;
    }

    public Enumeration<String> getHeaders(String header, Enumeration<String> toReturn) {
        // A repeated header name returns the caller's enumeration unchanged and records nothing
        // more.
        if (!this.seenHeaderNames.add(header))
            return toReturn;
        // Collections.list consumes the enumeration, so a fresh enumeration over the same list
        // must be returned to the caller.
        List list = Collections.list(toReturn);
        for (int i = 0; i < list.size(); ++i)
            this.taintedObjects.addCharSequence(header, (CharSequence) list.get(i), VulnerabilityOrigin.REQUEST,
                    VulnerabilityOriginType.HEADER);
        return Collections.enumeration(list);
    }

    public Enumeration<String> getHeaderNames(Enumeration<String> toReturn) {
        return this.taintNames(toReturn, VulnerabilityOriginType.HEADER);
    }

    /**
     * The enumeration is drained into a list so its names can be both recorded and replayed.
     */
    private Enumeration<String> taintNames(Enumeration<String> names, VulnerabilityOriginType vulnOriginType) {
        return this.taintNames(Collections.list(names), vulnOriginType);
    }

    /**
     * Each name is recorded under itself, so ["a", "b"] records a -> a and b -> b, and the
     * returned enumeration yields the same names in the same order.
     */
    private Enumeration<String> taintNames(List<String> names, VulnerabilityOriginType vulnOriginType) {
        for (String name : names) {
            this.taintedObjects.addCharSequence(name, name, VulnerabilityOrigin.REQUEST, vulnOriginType);
        }

        return Collections.enumeration(names);
    }
}
