package org.velriren.ee.agent.core.analyzers.pattern;

import java.util.regex.Pattern;

/**
 * A regular expression that must match a whole value (a URL path or a parameter name). Two matchers are equal when
 * their expressions are equal, so they can take part in map keys.
 */
public class PatternMatcher {

    private final String expression;

    private final Pattern pattern;

    public PatternMatcher(String expression) {
        this.expression = expression;
        this.pattern = Pattern.compile(expression);
    }

    /**
     * @return true if the whole value matches the expression; a null value never matches
     */
    public boolean matches(String value) {
        return value != null && pattern.matcher(value).matches();
    }

    @Override
    public int hashCode() {
        return expression.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PatternMatcher && expression.equals(((PatternMatcher) obj).expression);
    }
}
