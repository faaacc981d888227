/*
 * Full-string regular-expression matcher, declared for both names and values. A pattern must be
 * set before test or getPattern is called, or they throw NullPointerException.
 */
package org.velriren.ee.commons.agent.services.sensitive.utils;

import java.util.regex.Pattern;

import org.velriren.ee.commons.agent.services.sensitive.CheckerTarget;
import org.velriren.ee.commons.agent.services.sensitive.Classifier;
import org.velriren.ee.commons.function.Predicate;

@CheckerTarget(forTarget = { Classifier.Target.VALUES, Classifier.Target.NAMES })
public class RegexPredicate implements Predicate<String> {

    Pattern pattern;

    public RegexPredicate() {

    }

    // The pattern is compiled here, so an invalid expression fails at configuration time.
    public void setPattern(final String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    public String getPattern() {
        return pattern.toString();
    }

    public RegexPredicate pattern(final String pattern) {
        this.pattern = Pattern.compile(pattern);
        return this;
    }

    @Override
    public boolean test(final String t) {
        // The whole input must match: "\d+" accepts "123" but not "a123".
        return pattern.matcher(t).matches();
    }

}
