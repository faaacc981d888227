package org.velriren.ee.commons.sqlinjection;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.net.sf.jsqlparser.parser.ParseException;
import lib.net.sf.jsqlparser.parser.TokenMgrException;

import org.velriren.ee.commons.ThrowableUtils;
import org.velriren.ee.commons.function.UnaryOperator;

/**
 * Rewrites that let a query be parsed again after a parse error
 */
public enum SqlRewriteRule implements UnaryOperator<String> {

    /**
     * Every rewrite keeps the text length, so tainted ranges and parser error positions still
     * point at the same characters. For example, "IS FALSE" (8 chars) becomes " =  TRUE".
     */
    IS_TRUE {
        private final Pattern pattern = Pattern.compile("IS [ ]*(\\/\\*.*\\*\\/)?[ ]*(TRUE|FALSE)");
        private final String replacement = "=  TRUE"; // need 2 space to preserve length

        public String rewrite(String text) {
            return replaceMatches(text, pattern, replacement);
        }

        @Override
        public boolean matchesKeyword(String token) {
            return token.indexOf("\"IS\"") != -1;
        }

        @Override
        public String apply(String text) {
            return rewrite(text);
        }
    },
    XOR {
        private final Pattern pattern = Pattern.compile("XOR");
        private final String replacement = " OR"; // need same number length

        public String rewrite(String text) {
            return replaceMatches(text, pattern, replacement);
        }

        @Override
        public boolean matchesKeyword(String token) {
            return token.indexOf("\"XOR\"") != -1;
        }

        @Override
        public String apply(String text) {
            return rewrite(text);
        }
    },
    /**
     * The removed clause becomes spaces of the same length.
     */
    CASSANDRA_USING_TTL {
        private final Pattern pattern = Pattern.compile("USING [ ]*TTL [ ]*[\\d]*");

        public String rewrite(String text) {
            return replaceMatches(text, pattern, "");
        }

        @Override
        public boolean matchesKeyword(String token) {
            return token.indexOf("\"USING\"") != -1;
        }

        @Override
        public String apply(String text) {
            return rewrite(text);
        }
    },

    CASSANDRA_ALLOW_FILTERING {
        private final Pattern pattern = Pattern.compile("ALLOW [ ]*FILTERING");

        public String rewrite(String text) {
            return replaceMatches(text, pattern, "");
        }

        @Override
        public boolean matchesKeyword(String token) {
            return token.indexOf("\"ALLOW\"") != -1;
        }

        @Override
        public String apply(String text) {
            return rewrite(text);
        }
    },
    /**
     * Replaces non-breaking spaces with plain spaces.
     */
    SPECIAL_SPACE_PATCH {
        private static final String nonBreakingSpace = "\\u00a0"; // escaped U+00A0, used as regex and as printed in parser messages
        private final Pattern pattern = Pattern.compile(nonBreakingSpace);

        public String rewrite(String text) {
            return replaceMatches(text, pattern, " ");
        }

        @Override
        public boolean matchesKeyword(String token) {
            return token.indexOf("\"" + nonBreakingSpace + "\"") != -1;
        }

        // Lexer failures arrive as TokenMgrException rather than ParseException, so this rule
        // looks for that type.
        @Override
        Exception extractException(Exception t) {
            return ThrowableUtils.findCause(t, TokenMgrException.class);
        }

        @Override
        public String apply(String text) {
            return rewrite(text);
        }

    };

    /**
     * Receives the parser's message; keywords are searched in double quotes, as the message prints
     * them.
     */
    abstract boolean matchesKeyword(String token);

    /**
     * Replaces matches with a replacement string preserving the original string positions
     *
     * @param original The string suffering the replacements
     * @param match    The pattern to be found
     * @param replace  String to replace the match
     * @return A modified copy of the original
     */
    static String replaceMatches(String original, Pattern match, String replace) {
        String text = original;
        Matcher matcher = match.matcher(text);
        // Matching restarts on the rewritten text after each replacement, so a replacement must
        // never match its own pattern, or the loop doesn't end.
        for (; matcher.find(); matcher = match.matcher(text)) {
            int start = matcher.start();
            int end = matcher.end();
            int len = end - start;
            // Padding goes before the replacement. It fills the difference between the match length
            // and the replacement length.
            text = text.substring(0, start) +
                      new String(new char[len - replace.length()]).replace('\0', ' ') +
                      replace +
                      text.substring(end);
        }
        return text;
    }

    /**
     * Returns null when this rule doesn't apply to the failure; findRule then skips the rule.
     */
    Exception extractException(Exception t) {
        return ThrowableUtils.findCause(t, ParseException.class);
    }

    /**
     * Returns a Function capable of rewriting the statement or null if no rewrite available
     */

    static UnaryOperator<String> findRule(Exception e, List<SqlRewriteRule> rules) {
        // rules collects every rule applied to one query. Rewriting stops once it holds four
        // rules, and the same rule may be chosen again.
        if (rules.size() > 3)
            return null; // caps the number of rewrites per query

        // Rules are tried in declaration order, and the first whose keyword appears in the message
        // wins.
        for (SqlRewriteRule r : values()) {
            Exception rewriteException = r.extractException(e);
            if (rewriteException == null)
                continue;
            String tokenString = rewriteException.getMessage();

            if (r.matchesKeyword(tokenString)) {
                rules.add(r);
                return r;
            }
        }
        return null;
    }

}
