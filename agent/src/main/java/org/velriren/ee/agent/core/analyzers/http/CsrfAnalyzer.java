/*
 * Guards incoming requests against cross-site request forgery and passes page responses to a
 * policy handler. The handler is chosen per application from the configured CSRF policy: token,
 * referer whitelist or token whitelist. All three are built once over the shared state from
 * getState(). onRequestStart runs the ignore checks in order. If none applies, it builds evidence
 * and asks the handler, calling checkAttack when the request is not allowed. onResponseEnd sends
 * responses whose content type is not excluded to the same handler's processResponse.
 */
package org.velriren.ee.agent.core.analyzers.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.velriren.ee.agent.core.analyzers.dataflow.DetectionEvidence;
import org.velriren.ee.agent.core.analyzers.attack.AttackAnalyzer;
import org.velriren.ee.agent.core.analyzers.attack.WhitelistAnalyzer;
import org.velriren.ee.agent.core.analyzers.http.csrf.CSRFHandler;
import org.velriren.ee.agent.core.analyzers.http.csrf.CSRFIgnoreType;
import org.velriren.ee.agent.core.analyzers.http.csrf.CSRFTokenHandler;
import org.velriren.ee.agent.core.analyzers.http.csrf.RefererWhitelistHandler;
import org.velriren.ee.agent.core.analyzers.http.csrf.WhitelistTokenHandler;
import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.Exclusion;
import org.velriren.ee.commons.analyzers.Header;
import org.velriren.ee.commons.analyzers.HttpAnalyzer;
import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.analyzers.HttpResponse;
import org.velriren.ee.commons.analyzers.ProtectionType;
import org.velriren.ee.commons.analyzers.ResponseContent;
import org.velriren.ee.commons.analyzers.http.CSRFPolicy;
import org.velriren.ee.commons.analyzers.http.CSRFProperty;
import org.velriren.ee.commons.analyzers.info.AssistedWhitelistRuleInfo;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.Context;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.function.BiFunction;
import org.velriren.ee.commons.threat.Match;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * <p>
 * CsrfAnalyzer class.
 * </p>
 *
 */
public class CsrfAnalyzer extends HttpBaseAnalyzer {

    /**
     * Used for the TOKEN policy and for any policy value not matched by the other switch cases.
     */
    private final CSRFHandler defaultPolicy;

    /**
     * Response content-type prefixes that skip CSRF processing in requiresCsrf. Because matching
     * is by prefix, "image/" covers "image/png" and "application/json" covers
     * "application/json;charset=utf-8".
     */
    private static final String[] CHECKED_CONTENT_TYPES = StringUtils.sort(
        "image/",
        "audio/",
        "video/",
        "application/json",
        "application/xml",
        "application/octet",
        "application/force",
        "text/json",
        "text/xml",
        "text/css",
        "application/javascript"
    );

    /**
     * A single shared match list with weight 10.0, attached to every piece of evidence built in
     * onRequestStart.
     */
    private final static List<Match> CSRF_MATCHES = Arrays.asList(new Match("CSRF Attack", 10.0));

    /**
     * LinkedHashMap keeps the insertion order of the constructor. The first check that returns
     * true names the logged ignore reason, so reordering changes the reason shown but not whether
     * the request is ignored.
     */
    private final Map<CSRFIgnoreType, BiFunction<Application, HttpRequest, Boolean>> ignoreChecks = new LinkedHashMap<>();
    private final RefererWhitelistHandler whitelistPolicy;
    private final WhitelistTokenHandler tokenWhitelistPolicy;

    /**
     * <p>
     * Constructor for CsrfAnalyzer.
     * </p>
     */
    public CsrfAnalyzer() {
        // Passes a WhitelistAnalyzer to the superclass as this analyzer's attack analyzer.
        super(VulnerabilityType.CSRF, new WhitelistAnalyzer());
        // The only request content types that stay subject to CSRF checking; it is captured by the
        // INVALID_CONTENT check below.
        final String[] charactercontentType = StringUtils.sort("text/plain", "multipart/form-data", "application/x-www-form-urlencoded");

        // Any non-empty X-Requested-With header exempts the request, whatever its value.
        this.ignoreChecks.put(CSRFIgnoreType.AJAX, (app, req) -> StringUtils.hasLength(req.getHeader("X-Requested-With")));
        this.ignoreChecks.put(CSRFIgnoreType.STATIC,  (app, req) -> req.isStaticRequest());
        // non POST request check
        this.ignoreChecks.put(CSRFIgnoreType.NOT_POST, (app, req) -> {
            // POST is always checked and GET only when blockGets is on for the application. For
            // example, a GET with blockGets off, or any PUT, gives postType false and is ignored.
            boolean postType = "POST".equals(req.getMethod()) || (blockGets(app) && "GET".equals(req.getMethod()));
            return !postType;
        });
        // empty post check
        this.ignoreChecks.put(CSRFIgnoreType.EMPTY_POST, (app, req) -> req.getContentLength() <= 0 && !StringUtils.hasLength(req.getQueryString()));
        // user agent checking
        this.ignoreChecks.put(CSRFIgnoreType.NO_USER_AGENT, (app, req) -> !StringUtils.hasLength(req.getHeader(Header.USER_AGENT.getHeader())));
        // invalid content checking
        this.ignoreChecks.put(CSRFIgnoreType.INVALID_CONTENT, (app, req) -> {
            final String contentType = req.getContentType();
            // A missing content type is not a reason to ignore. "application/json" matches none of
            // the three prefixes and is ignored, while "multipart/form-data; boundary=x" is still
            // checked.
            return (contentType != null && !StringUtils.existPrefixWithinArray(charactercontentType, contentType));
        });
        // same referer -origin check
        this.ignoreChecks.put(CSRFIgnoreType.SAME_ORIGIN_REFERER, (app, req) -> {
            // check with same domain access allowed
            if (sameDomainRequired(app)) {
                // When same domain is mandatory, a matching Referer or Origin never exempts the
                // request.
                return false;
            }
            boolean ignore = false;
            final String referer = req.getHeader("Referer");
            final String origin = req.getHeader("Origin");
            // Both headers must be present; if either is missing, the request stays checked.
            if (referer != null && origin != null) {
                // A malformed Referer throws before ignore is set, so such requests stay checked.
                try {
                    final String newUrl = extractHost(origin);
                    final URL url = new URL(referer);
                    final String refererHost = url.getHost();
                    final String serverName = req.getServerName();
                    // It is enough for either the Origin host or the Referer host to equal the
                    // server name.
                    if (serverName.equals(newUrl) || serverName.equals(refererHost)) {
                        ignore = true;
                    }

                } catch (MalformedURLException ex) { /* don't care */ }
            }
            return ignore;
        });
        
        // All three handlers share the same state object; selectHandler only picks among these
        // instances.
        defaultPolicy = new CSRFTokenHandler(getState());
        whitelistPolicy = new RefererWhitelistHandler(getState());
        tokenWhitelistPolicy = new WhitelistTokenHandler(getState());
    }

    CSRFHandler selectHandler(String app) {
        final CSRFHandler handler;
        // The policy is read again on each call, so a changed per-application setting applies to
        // the next request or response.
        switch (resolvePolicy(getState(), app)) {
        case WHITELIST:
            handler = whitelistPolicy;
            break;
        case TOKEN_WHITELIST:
            handler = tokenWhitelistPolicy;
            break;
        case TOKEN:
        default:
            handler = defaultPolicy;
            break;
        }
        return handler;
    }
    
    @Override
    public boolean canDetect() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestStart(final HttpRequest request) {
        // Takes the application from the thread's ContextHolder, whereas onResponseEnd takes it
        // from the passed Context.
        final Application application = ContextHolder.getApplication();
        final CSRFHandler handler = selectHandler(application.getName());
        final CSRFIgnoreType ignoreType = ignoreTypeFor(handler, application, request);
        if (ignoreType != null) {
            log.debug("Ignore CSRF ({}) checking for {} ", ignoreType, request.getUri());
        } else {
            // The evidence is tagged with the FORM source so that assisted whitelist rules can
            // refer to it.
            final DetectionEvidence evidence = createEventWithRequest(request.getUri(), request)
                .setMatches(CSRF_MATCHES)
                .putAdditional(Exclusion.AdditionalEvidences.SOURCE, AssistedWhitelistRuleInfo.Type.FORM);

            if (!handler.isAllowed(evidence)) {
                checkAttack(evidence);
            }
        }
        // Runs for ignored and allowed requests too, so the handler strips its token parameter
        // whatever the check result.
        handler.removeTokenParameter(application, request);
    }

    /**
     * Returns the key of the first check that answers true, or null when every check answers
     * false.
     */
    CSRFIgnoreType ignoreTypeFor(final CSRFHandler handler, final Application application, final HttpRequest request) {
        for (Map.Entry<CSRFIgnoreType, BiFunction<Application, HttpRequest, Boolean>> entry : ignoreChecks.entrySet()) {
            if (entry.getValue().apply(application, request)) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /** {@inheritDoc} */
    @Override
    public void onResponseEnd(final Context context, HttpResponse response, final ResponseContent result) {
        // Only responses accepted by requiresCsrf reach the handler; all others pass through
        // untouched.
        if (requiresCsrf(context.getRequest(), response)) {
            final Application application = context.getApplication();
            final CSRFHandler handler = selectHandler(application.getName());
            handler.processResponse(application, context.getRequest(), response, result);
        }
    }

    /** {@inheritDoc} */
    @Override
    public HttpAnalyzer.ResponseProcessorType getResponseProcessorType() {
        return HttpAnalyzer.ResponseProcessorType.CONTENT;
    }

    /**
     * Determines whether CSRF token should be added to the received response.
     *
     * @param request
     *            the request
     * @param response
     *            the received response
     * @return boolean indicating if CSRF token is required for the response content type and request
     */
    private boolean requiresCsrf(HttpRequest request, HttpResponse response) {
        // The check starts permissive. Any exception while reading the content type sets it to
        // false, so an error skips the handler instead of failing the response.
        boolean ok = true;
        try {
            String contentType = response.getContentType();
            if (contentType != null) { // contentType not null
                // Content types not protected: image/*, audio/*, video/*, text/css, text/json, text/xml,
                ok = !StringUtils.existPrefixWithinArray(CHECKED_CONTENT_TYPES, contentType);

            } else {
                // With no content type, only static requests are excluded.
                ok = !request.isStaticRequest();
            }

            if (ok) {
                log.debug("Including CSRF protection for {} and contentType {}", request.getUri(), contentType);
            }
        } catch (Exception e) {
            log.info("Error while getting contentType", e);
            ok = false;
        }
        return ok;
    }

    /** {@inheritDoc} */
    @Override
    public ProtectionType canBlock() {
        return ProtectionType.BLOCK;
    }

    boolean sameDomainRequired(final Application application) {
        // Without a per-application setting, same domain is mandatory unless
        // ALLOW_SAME_DOMAIN_CSRF_TOKEN is enabled globally.
        return readProperty(CSRFProperty.SAME_DOMAIN_MANDATORY, getState(), application.getName(),
                !ConfigProperty.ALLOW_SAME_DOMAIN_CSRF_TOKEN.isEnabled());
    }
    
    boolean blockGets(final Application application) {
        // Without a per-application setting, this falls back to the global CSRF_BLOCK_GETS flag.
        return readProperty(CSRFProperty.BLOCK_GETS, getState(), application.getName(),
                ConfigProperty.CSRF_BLOCK_GETS.isEnabled());
    }
    
    public static String extractHost(String url) {
        String newUrl = url;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                newUrl = new URL(url).getHost();
            } catch (Exception ignore) {
                // don't care
                newUrl = url.substring(url.indexOf(':') + 3);
            }
        }

        // exclude port
        int start = newUrl.indexOf(':');
        // The first ':' left in the string marks the port and is cut here.
        if (start != -1) {
            newUrl = newUrl.substring(0, start);
        }
        return newUrl;
    }
    
    /**
     * Reads the named property for the application from the given analyzer's configuration,
     * returning defaultValue when it is not set.
     */
    private <E> E readProperty(final CSRFProperty property, 
        final AttackAnalyzer analyzer, final String applicationName, final E defaultValue) {
    	final String name = property.propertyName;
        return analyzer.getConfigValue(applicationName, name, defaultValue);
    }

    private CSRFPolicy resolvePolicy(final AttackAnalyzer analyzer, final String applicationName) {
        // The default is TOKEN's policy string, and policyOf turns the configured string back into
        // a CSRFPolicy.
        return CSRFPolicy.policyOf(readProperty(CSRFProperty.POLICY, analyzer, applicationName, CSRFPolicy.TOKEN.policy));
    }
    
}
