package org.velriren.ee.commons.app.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lib.org.slf4j.Logger;
import lib.org.slf4j.LoggerFactory;

import org.velriren.ee.commons.threat.Match;

public class AbstractRuleChecker implements RuleChecker {

    final static Logger logger = LoggerFactory.getLogger(AbstractRuleChecker.class);

    private static final Map<String, Rule> cache = new ConcurrentHashMap<String, Rule>();

    public static final List<Integer> WHITE_LIST_MATCH =
            Collections.unmodifiableList(new ArrayList<Integer>(0));

    public static final List<Match> WHITE_LIST_MATCHES =
            Collections.unmodifiableList(new ArrayList<Match>(0));

    public static final List<Match> NO_BLACK_LIST_MATCHES =
            Arrays.asList(new Match[] {RuleMatcher.EMPTY_MATCH});

    protected static final List<Integer> NO_BLACKLIST = Arrays.asList(Integer.MAX_VALUE);

    private static final Pattern NULL_REPLACEMENT = Pattern.compile("\u0000");

    private Rule createRule(final char operator, final boolean expected, final String rule) {
        switch (operator) {
            case '=':
                return new Rule(expected) {

                    @Override
                    boolean evaluate(String value) {
                        return rule.equals(value);
                    }
                };
            case '^':
                return new Rule(expected) {

                    @Override
                    boolean evaluate(String value) {
                        return value != null && value.startsWith(rule);
                    }
                };
            case '_':
                return new Rule(expected) {

                    @Override
                    boolean evaluate(String value) {
                        return value != null && value.contains(rule);
                    }
                };
            default:
                try {
                    final Pattern pattern = Pattern.compile(rule);
                    return new Rule(expected) {

                        @Override
                        boolean evaluate(String value) {
                            if (value == null) {
                                return false;
                            } else if (operator == ':') {
                                return pattern.matcher(value).find();
                            } else {
                                return pattern.matcher(value).matches();
                            }
                        }
                    };
                } catch (PatternSyntaxException e) {
                    try {
                        final lib.jregex.Pattern pattern = new lib.jregex.Pattern(rule);
                        return new Rule(expected) {

                            @Override
                            boolean evaluate(String value) {
                                if (value == null) {
                                    return false;
                                } else if (operator == ':') {
                                    return pattern.matcher(value).find();
                                } else {
                                    return pattern.matcher(value).matches();
                                }
                            }
                        };
                    } catch (lib.jregex.PatternSyntaxException ex) {
                        // The pattern cannot be compiled: the rule never passes
                        LoggerFactory.getLogger(AbstractRuleChecker.class.getSimpleName())
                                .error("Pattern:" + rule + " cannot be compiled");
                        return new Rule(expected) {

                            @Override
                            boolean evaluate(String value) {
                                return !expected;
                            }
                        };
                    }
                }

        }
    }

    /**
     * Checks given rule for the input.
     * 
     * @param rule rule to check against: an expectation char ('=' for a positive rule), an operator char and the expression
     * @param value to check, may be null depending on rule
     * @return true if the input matches the rule
     */
    @Override
    public boolean checkRule(String rule, String value) {
        return getRule(rule).check(value);
    }

    protected Rule getRule(final String rule) {
        Rule r = cache.get(rule);
        if (r == null) {
            boolean expected = rule.charAt(0) == '=';
            r = createRule(rule.charAt(1), expected, rule.substring(2));
            cache.put(rule, r);
        }
        return r;
    }

    /**
     * Removes nullchars from the input.
     */
    private String removeNullChars(String input) {
        return input != null ? NULL_REPLACEMENT.matcher(input).replaceAll("") : input;
    }

    public final List<Integer> matches(List<String> rw, List<String> rb, String input) {
        input = removeNullChars(input);
        // perform whitelist match, returns if any whitelist rule matches
        for (int i = 0; i < rw.size(); i++) {
            if (checkRuleSafely(rw.get(i), input, false)) {
                return WHITE_LIST_MATCH;
            }
        }
        // no blacklist rules
        if (rb.isEmpty()) {
            return NO_BLACKLIST;
        }
        List<Integer> blackMatches = new ArrayList<Integer>(2);
        for (int i = 0; i < rb.size(); i++) {
            if (checkRuleSafely(rb.get(i), input, true)) {
                blackMatches.add(i);
            }
        }
        return blackMatches;
    }

    public List<Match> matchRules(List<Matcher> rw, List<Matcher> rb, String input) {
        input = removeNullChars(input);
        // perform whitelist match, returns if any whitelist rule matches
        for (int i = 0; i < rw.size(); i++) {
            if (matchSafely(rw.get(i), input, false) != null) {
                return WHITE_LIST_MATCHES;
            }
        }
        // no blacklist rules
        if (rb.isEmpty()) {
            return NO_BLACK_LIST_MATCHES;
        }
        List<Match> blackMatches = new ArrayList<Match>(2);
        for (int i = 0; i < rb.size(); i++) {
            Match match = matchSafely(rb.get(i), input, true);
            if (match != null) {
                blackMatches.add(match);
            }
        }
        return blackMatches;
    }

    /**
     * Wraps checkRule in a try catch for StackOverflowError.
     * 
     * @param rule
     * @param input
     * @param onError default value to return in case of exception
     * @return see {@link #checkRule(String, String)}
     */
    private boolean checkRuleSafely(String rule, String input, boolean onError) {
        try {
            return checkRule(rule, input);
        } catch (StackOverflowError e) {
            logger.info("StackOverflow matching regex " + rule);
            return onError;
        }
    }

    private Match matchSafely(Matcher matcher, String input, boolean falseMatches) {
        try {
            return matcher.matches(input);
        } catch (StackOverflowError e) {
            logger.info("StackOverflow matching regex " + matcher);
            return falseMatches && matcher instanceof RuleMatcher ? ((RuleMatcher) matcher).match
                    : null;
        }
    }

    /**
     * Interface for matching Rule expression.
     */
    public interface Matcher {

        Match matches(String input);

    }

    /**
     * A rule matcher.
     */
    public static class RuleMatcher implements Matcher {

        private static final Match EMPTY_MATCH = new Match("Empty", 0.0);
        private final Rule rule;
        private final Match match;
        private static Match DEFAULT_MATCH = new Match("Match", 10.0);

        public RuleMatcher(final Rule rule) {
            this(rule, DEFAULT_MATCH);
        }

        /**
         * 
         * @param rule
         * @param matchName match name
         * @param riskScore match risk score
         */
        public RuleMatcher(final Rule rule, final String matchName, final double riskScore) {
            this(rule, new Match(matchName, riskScore));
        }

        private RuleMatcher(final Rule rule, final Match match) {
            this.rule = rule;
            this.match = match;
        }

        @Override
        public Match matches(String input) {
            return rule.check(input) ? match : null;
        }

        @Override
        public String toString() {
            return rule.toString();
        }
    }

    public abstract class Rule {

        private final boolean expected;

        public Rule(final boolean expected) {
            this.expected = expected;
        }

        public boolean check(String value) {
            return evaluate(value) == expected;
        }

        abstract boolean evaluate(String value);

    }

}
