/*
 * Builds the fixed set of analyzers used for HTTP traffic. Each call to createAnalyzers creates
 * new instances, except the VirtualPatchAnalyzer, which comes from getInstance. Two entries depend
 * on configuration. The stack trace analyzer depends on the default platform. The client
 * protection analyzer is DomainCheckAnalyzer when client protection debug is enabled and
 * UntrustedClientAccessAnalyzer otherwise.
 */
package org.velriren.ee.agent.core.analyzers.http;

import java.util.Arrays;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.http.headers.CacheControlsMissingAnalyzer;
import org.velriren.ee.agent.core.analyzers.http.headers.ClickjackingAnalyzer;
import org.velriren.ee.agent.core.analyzers.http.headers.CspHeaderInsecureAnalyzer;
import org.velriren.ee.agent.core.analyzers.http.headers.CspHeaderMissingAnalyzer;
import org.velriren.ee.agent.core.analyzers.http.headers.HstsAnalyzer;
import org.velriren.ee.agent.core.analyzers.http.headers.SessionCookieAnalyzer;
import org.velriren.ee.agent.core.analyzers.http.headers.XContentTypeAnalyzer;
import org.velriren.ee.agent.core.analyzers.http.headers.XssProtectionAnalyzer;
import org.velriren.ee.commons.analyzers.Analyzer;
import org.velriren.ee.commons.config.ConfigProperty;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * <p>
 * Util to create all the required {@link Analyzer} instances.
 * </p>
 */
public class HttpAnalyzerRegistry {

    /**
     * 
     * Registry of {@link Analyzer} instances
     */
    public static List<? extends Analyzer> createAnalyzers() {
        // Arrays.asList returns a fixed-size list. Calling this twice yields two separate sets of
        // analyzers, such as two CsrfAnalyzer instances each holding its own handlers.
        return Arrays.asList(
                org.velriren.ee.agent.core.analyzers.dataflow.VirtualPatchAnalyzer.getInstance(),
                new MaliciousIpAnalyzer(),
                new RequestDosAnalyzer(),
                new MaliciousBotAnalyzer(),
                new MalwareFileAnalyzer(),
                new UnvalidatedRedirectAnalyzer(),
                new AutocompleteAnalyzer(),
                new BasicDigestAuthAnalyzer(),
                new FormParameterPollutionAnalyzer(),
                new SessionRewritingAnalyzer(),
                new CacheControlsMissingAnalyzer(),
                new ClickjackingAnalyzer(),
                new HstsAnalyzer(),
                new XContentTypeAnalyzer(),
                new XssProtectionAnalyzer(),
                new CspHeaderMissingAnalyzer(),
                new CspHeaderInsecureAnalyzer(),
                new SecureCookieAnalyzer(),
                new HttpOnlyCookieAnalyzer(),
                new SessionCookieAnalyzer(),
                new HttpCheckAnalyzer(),
                selectPlatformAnalyzer(),
                new CreditCardAnalyzer(),
                new CsrfAnalyzer(),
                new CrossDomainPolicyAnalyzer(),
                new IntegrityAnalyzer(),
                ConfigProperty.CLIENT_PROTECTION_DEBUG.isEnabled() ? new DomainCheckAnalyzer() 
                        : new UntrustedClientAccessAnalyzer(),
                new SameSiteCookieAnalyzer(),
                new XForwardedForAnalyzer()
        );
    }

    /**
     * Select a {@link StackTraceLeakAnalyzer} implementation based on the configured platform.
     * 
     * @return {@link StackTraceParser} for Node.js and {@link StackTraceLeakAnalyzer} otherwise
     */
    protected static StackTraceLeakAnalyzer selectPlatformAnalyzer() {
        // For the NodeJS platform this returns StackTraceParser, a StackTraceLeakAnalyzer subtype;
        // every other platform gets the base StackTraceLeakAnalyzer.
        return ConfigProperty.DEFAULT_PLATFORM.isEqualTo(VulnerabilityType.Platform.NodeJS) ? new StackTraceParser()
                : new StackTraceLeakAnalyzer();
    }
}
