/*
 * Holds one exclusion rule, a set of optional criteria filled through setters, and shouldFilter
 * decides whether one piece of evidence meets it. Each criterion left null passes, and the set
 * ones are ANDed together over the evidence's application, request URL and method, source
 * parameter, evidence text, vulnerability hash and class, and origin. URL and method criteria are
 * checked only when a request is present and setHttpMethod, setUrl or setMultiUrl has recorded a
 * filter. The matches flag then decides whether the rule fires on a match or on a mismatch, while
 * ActionType is only stored and returned.
 */
package org.velriren.ee.commons.analyzers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import lib.com.fasterxml.jackson.annotation.JsonIgnore;

import org.velriren.ee.commons.agent.services.dataflow.VulnerabilitySourceInfo;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;
import org.velriren.ee.commons.threat.Vulnerability;
import org.velriren.ee.commons.threat.VulnerabilityOrigin;

public class Exclusion {

    private String ruleName;
    private Set<String> httpMethods;
    private VulnerabilityOrigin origin;
    private String appName;
    private String className;
    private Pattern url;
    private String multiUrl;
    private MultiURL[] multiUrls;
    private Pattern inputName;
    private VulnerabilityOriginType inputType;
    private Pattern inputValue;
    private Pattern value;
    private Long hash;
    private ActionType actionType;
    private String httpMethod;
    /**
     * When true, shouldFilter fires if all criteria hold; when false, it fires if any set
     * criterion fails.
     */
    private boolean matches = true;
    /**
     * Turned on by a non-empty method list, a non-null URL pattern or a multi-URL list; while
     * false, shouldFilter skips every URL and method check even when a request is present.
     */
    private boolean filtersSet;
    
    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }
    
    public String getRuleName() {
        return ruleName;
    }
    
    /**
     * Splits on commas and uppercases each entry without trimming, so "get,Post" gives {GET,
     * POST}; the raw string is kept for getHttpMethod.
     */
    public void setHttpMethod(String methods) {
        this.httpMethod = methods;
        this.httpMethods = new HashSet<String>();
        String [] split = methods.split(",");
        for(int i=0; i<split.length; i++) {
            this.httpMethods.add(split[i].toUpperCase());
        }
        this.filtersSet |= !methods.isEmpty();
    }
    
    public void setOrigin(VulnerabilityOrigin origin) {
        this.origin = origin;
    }
    
    public void setAppName(String appName) {
        this.appName = appName;
    }
    
    public void setClassName(String className) {
        this.className = className;
    }


    public void setUrl(Pattern url) {
        this.url = url;
        this.filtersSet |= url!=null;
    }

    /**
     * Each comma-separated entry is trimmed; a leading GET: or POST:, in any case, limits that
     * entry to that method and is cut at the first colon, keeping the pattern's own case. Example:
     * "get:/api/.*, /admin" yields {GET, /api/.*} and {any method, /admin}. Every entry is
     * compiled, so an invalid regex throws PatternSyntaxException.
     */
    public void setMultiUrl(String multiUrl) {
        this.multiUrl = multiUrl;
        String []split = multiUrl.split(",");
        this.multiUrls = new MultiURL[split.length];
        for(int i=0; i<split.length; i++) {
            String s = split[i].trim();
            String us = s.toUpperCase();
            multiUrls[i] = new MultiURL();
            if(us.startsWith("GET:") || us.startsWith("POST:")) {
                multiUrls[i].methods = us.startsWith("GET:")? Arrays.asList("GET"): Arrays.asList("POST");
                s = s.substring(s.indexOf(':') + 1);
            }
            multiUrls[i].urlPattern = Pattern.compile(s);
        }
        this.filtersSet |= multiUrl != null;
    }
    
    public void setInputName(Pattern inputName) {
        this.inputName = inputName;
    }
    
    public void setInputType(VulnerabilityOriginType inputType) {
        this.inputType = inputType;
    }
    
    public void setInputValue(Pattern inputValue) {
        this.inputValue = inputValue;
    }
    
    public void setValue(Pattern value) {
        this.value = value;
    }
    
    public void setMatches(boolean matches) {
        this.matches = matches;
    }
    
    public void setHash(Long hash) {
        this.hash = hash;
    }
    
    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    /**
     * The vulnerability is fetched only when a class-name or hash criterion needs it, otherwise it
     * stays null.
     */
    public boolean shouldFilter(Evidence evidence) {
        HttpRequest httpRequest = evidence.getHttpRequest();
        Vulnerability vulnerability = null;
        if(className != null || hash != null) {
            vulnerability = evidence.getVulnerability();
        }
        
        VulnerabilitySourceInfo vulnerabilitySource = evidence.getVulnerabilitySource();

        // The application-name check seeds the result; every later criterion is ANDed in and
        // passes when its field is null.
        boolean result =  appName == null || evidence.getApplication().getName().equals(appName);
        if(httpRequest != null && filtersSet) {
            String uri = httpRequest.getUri();
            String relativeUri = getRelativeUri(httpRequest);
            // Non-short-circuit & runs all three checks; each one passes by itself when its own
            // criterion is unset.
            result &= matchesUrl(url, uri, relativeUri) & matchesMultiUrl(uri, relativeUri, httpRequest) &  matchesMethod(httpMethods, httpRequest);
        }
        result &= inputName == null ||
                (vulnerabilitySource.getParameterName() != null && inputName.matcher(vulnerabilitySource.getParameterName()).matches());
        result &= inputType == null || vulnerabilitySource.getParameterType() == inputType;
        result &= inputValue == null ||
                (vulnerabilitySource.getParameterValue() != null && inputValue.matcher(vulnerabilitySource.getParameterValue()).matches());
        result &= value == null || value.matcher(evidence.getEvidence()).matches();
        result &= hash == null || (vulnerability != null && hash.longValue() == vulnerability.getHash());
        result &= origin == null || (vulnerabilitySource != null && origin == vulnerabilitySource.getVulnerabilityOrigin());

        result &= className == null ||
                (vulnerability instanceof SourceCodeVulnerability && className.equals(((SourceCodeVulnerability)vulnerability).getClassName()));
        // Example: with matches false and every criterion met, result is true and this returns
        // false; any failed criterion makes it return true.
        return matches == result;
    }

    /**
     * Strips the context path by length, so /shop/cart with context /shop gives /cart; a null
     * context path, or one longer than the URI, throws and the full URI is returned instead.
     */
    private String getRelativeUri(HttpRequestBase httpRequest) {
        try {
            return httpRequest.getUri().substring(httpRequest.getContextPath().length());
        } catch(Exception e) {
            return httpRequest.getUri();
        }
        
    }

    /**
     * The pattern must match the whole string, and the context-relative form is tried only when
     * the rule names an application.
     */
    private boolean matchesUrl(Pattern url, String uri, String relativeUri) {
        return url == null ||
                (uri != null && url.matcher(uri).matches()) ||
                (appName!= null && relativeUri != null && url.matcher(relativeUri).matches());
    }

    /**
     * A null collection means any method; otherwise the request method is uppercased before
     * lookup, to match the uppercased entries the setters build.
     */
    private boolean matchesMethod(Collection<String> methodsCollection, HttpRequestBase httpRequest) {
        return methodsCollection == null || methodsCollection.contains(httpRequest.getMethod().toUpperCase());
    }

    /**
     * True when any entry matches both its pattern and its method limit, or when no multi-URL list
     * was set; a list with no matching entry gives false.
     */
    private boolean matchesMultiUrl(String url, String relativeUri, HttpRequestBase requestBase) {
        if(this.multiUrls != null) {
            for (int i = 0; i < multiUrls.length; i++) {
                MultiURL m = multiUrls[i];
                if(matchesUrl(m.urlPattern, url, relativeUri) && matchesMethod(m.methods, requestBase)) {
                    return true;
                }
            }
        }
        return (this.multiUrls == null);
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    /**
     * What shouldFilter reads from a candidate finding; getAdditional and AdditionalEvidences are
     * not used by this class.
     */
    public interface Evidence {
        String getEvidence();
        Application getApplication();
        VulnerabilitySourceInfo getVulnerabilitySource();
        Vulnerability getVulnerability();
        HttpRequest getHttpRequest();
        <T> T getAdditional(AdditionalEvidences key, T defaultValue);
    }
    
    public enum AdditionalEvidences {
        SOURCE, HASH, REQUESTID, CALLER
    }
    
    /**
     * Left out of Jackson serialization; the raw comma-separated string stays available through
     * getHttpMethod.
     */
    @JsonIgnore
    public Set<String> getHttpMethods() {
        return httpMethods;
    }

    public VulnerabilityOrigin getOrigin() {
        return origin;
    }

    public String getAppName() {
        return appName;
    }

    public String getClassName() {
        return className;
    }

    public Pattern getUrl() {
        return url;
    }

    public Pattern getInputName() {
        return inputName;
    }

    public Pattern getInputValue() {
        return inputValue;
    }

    public Pattern getValue() {
        return value;
    }

    public boolean isMatches() {
        return matches;
    }

    public String getMultiUrl() {
        return multiUrl;
    }

    public VulnerabilityOriginType getInputType() {
        return inputType;
    }

    public Long getHash() {
        return hash;
    }

    /**
     * One parsed multi-URL entry; methods stays null when the entry had no GET: or POST: prefix,
     * which matchesMethod treats as any method.
     */
    class MultiURL {
        Collection<String> methods;
        Pattern urlPattern;
    }
    
    /**
     * FULL_DETAIL and DO_NOT_INSTRUMENT share priority 0, so priority alone does not tell them
     * apart; getId returns the constant's name.
     */
    public static enum ActionType {
        FULL_DETAIL(0, "Full Detail"),
        DO_NOT_INSTRUMENT(0, "Do not instrument"),
        IGNORE(4, "Vulnerability detection and Attack protection: OFF"), 
        IGNORE_ATTACK(3, "Attack protection: OFF"), 
        NOT_BLOCK(1, "Attack protection: MONITOR"), 
        SANITIZE(2, "Sanitize payload");
        
        private final int priority;
        private final String description;
        private ActionType(int priority, String description) {
            this.priority = priority;
            this.description = description;
        }
        public int getPriority() {
            return priority;
        }
        public String getDesc() {
            return description;
        }
        
        public String getId() {
            return this.name();
        }
    }
}
