package org.velriren.ee.agent.core.analyzers.pattern2;

import java.util.Collections;
import java.util.List;

import org.velriren.ee.agent.core.analyzers.pattern.PatternMatcher;

/**
 * Selects the values a group of validation rules applies to: a URL path pattern and, optionally, the parameter name
 * patterns (no parameter patterns means every parameter).
 */
public class PatternGroup {

    private PatternMatcher pattern;

    private List<PatternMatcher> patterns = Collections.emptyList();

    public void setPattern(PatternMatcher pattern) {
        this.pattern = pattern;
    }

    public void setPatterns(List<PatternMatcher> patterns) {
        this.patterns = patterns;
    }

    /**
     * @return true if the URL path matches and the parameter matches one of the parameter patterns, if any
     */
    public boolean matches(String urlPath, String parameter) {
        if (pattern == null || !pattern.matches(urlPath)) {
            return false;
        }
        if (patterns.isEmpty()) {
            return true;
        }
        for (PatternMatcher matcher : patterns) {
            if (matcher.matches(parameter)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return 31 * (pattern == null ? 0 : pattern.hashCode()) + patterns.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PatternGroup other = (PatternGroup) obj;
        return (pattern == null ? other.pattern == null : pattern.equals(other.pattern)) && patterns.equals(other.patterns);
    }
}
