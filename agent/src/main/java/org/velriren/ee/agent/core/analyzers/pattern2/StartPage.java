package org.velriren.ee.agent.core.analyzers.pattern2;

import org.velriren.ee.agent.core.analyzers.pattern.PatternMatcher;

/**
 * A URL excluded from validation, optionally only for one HTTP method (null means any method).
 */
public class StartPage {

    private final String method;

    private final PatternMatcher url;

    public StartPage(String method, String url) {
        this.method = method;
        this.url = new PatternMatcher(url);
    }

    public boolean matches(String urlPath, String requestMethod) {
        return (method == null || method.equalsIgnoreCase(requestMethod)) && url.matches(urlPath);
    }
}
