/*
 * Parses a tainted query string with JSqlParser and records why it may be an injection.
 * analyzeRange uppercases the text without changing its length, so taint ranges keep their
 * offsets, and parses it with rewrite fallbacks. It flags DOUBLE_QUERY when tainted text
 * containing semicolons lines up with consecutive statements; otherwise it maps tainted ranges
 * onto the first statement. On a parse failure it finds the tainted range at the error position
 * and retries once with the text cut at a '#' in that range. If that does not help, it scores the
 * range text to choose UNPARSEABLE_ATTACK or ERROR_ON_TAINTED.
 */
package org.velriren.ee.commons.sqlinjection;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.net.sf.jsqlparser.JSQLParserException;
import lib.net.sf.jsqlparser.parser.CCJSqlParserUtil;
import lib.net.sf.jsqlparser.parser.ParseException;
import lib.net.sf.jsqlparser.parser.TokenMgrException;
import lib.net.sf.jsqlparser.statement.Statement;
import lib.net.sf.jsqlparser.statement.Statements;
import lib.org.slf4j.Logger;

import lombok.SneakyThrows;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedAdapter;
import org.velriren.ee.commons.agent.services.dataflow.TaintedInfo;
import org.velriren.ee.commons.agent.services.dataflow.TaintedUtils;
import org.velriren.ee.commons.function.UnaryOperator;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class TaintedQuery extends TaintedAdapter {

    /**
     * Padded keyword variants, used only by scoreInjection.
     */
    private static final String[] andTokens = padKeywords("AND");
    private static final String[] orTokens = padKeywords("OR");
    private final TaintedInfo<String> info;

    /**
     * analyzeRange adds at most one error per query, hence the capacity of 1.
     */
    List<QueryError> errors = new ArrayList<QueryError>(1);
    /**
     * The first parsed statement, or the re-analysed one for MYSQL_COMMENTED_QUERY; it stays null
     * after DOUBLE_QUERY and after parse failures.
     */
    Statement statement;
    private String errorMessage;
    private static final Logger LOGGER = VulnerabilityType.SQL_INJECTION.getLogger();


    public enum QueryError {
        DOUBLE_QUERY,
        RANGE_NOT_FOUND,
        GENERIC_ERROR,
        ERROR_ON_TAINTED,
        MYSQL_COMMENTED_QUERY,
        NO_QUERY,
        UNPARSEABLE_ATTACK
    }

    public TaintedQuery(TaintedInfo<String> tainted) {
        this.info = tainted;
    }

    /**
     * Without arguments, tells whether any error was recorded; otherwise whether all the given errors were.
     */
    public boolean containsErrors(QueryError... e) {
        // With several arguments all must be present; containsErrors(NO_QUERY, DOUBLE_QUERY) is
        // false when only NO_QUERY was added.
        if (e.length == 0)
            return !errors.isEmpty();
        else {
            for (QueryError error : e)
                if (!errors.contains(error))
                    return false;
            return true;
        }
    }

    private TaintedQuery addError(QueryError e) {
        errors.add(e);
        return this;
    }

    public static TaintedQuery analyze(TaintedInfo<String> tainted) {
        List<Range> ranges = tainted.getRanges();
        // -1 means the text is analysed whole, without a cut.
        return analyzeRange(tainted, ranges, -1);
    }

    /**
     * A mutable pair, so parseWithFallback can return both the possibly rewritten text and the
     * statements.
     */
    static class StatementHolder {
        String text;
        Statements statements;
    }

    /**
     * Parsers queries, but try a fallback if the query fails
     *
     * @param holder query text to parse; receives the parsed statements
     */
    @SneakyThrows
    static void parseWithFallback(StatementHolder holder) throws JSQLParserException {
        try {

            holder.statements = CCJSqlParserUtil.parseStatements(holder.text);
            return;
        } catch (Exception t) {

            Exception parseException = t;
            // findRule appends each chosen rule and stops offering rules once more than three are
            // recorded, which bounds the retry loop.
            List<SqlRewriteRule> seenRules = new ArrayList<SqlRewriteRule>();
            UnaryOperator<String> rewrite;

            // Each round applies the rule matching the latest error. A failed reparse replaces the
            // error and continues; a successful reparse breaks out, and so does a rewrite that
            // leaves the text unchanged, without reparsing.
            while ((rewrite = SqlRewriteRule.findRule(parseException, seenRules)) != null) {
                try {
                    String old = holder.text;
                    holder.text = rewrite.apply(holder.text);
                    if (!holder.text.equals(old))
                        holder.statements = CCJSqlParserUtil.parseStatements(holder.text);

                } catch (Exception ex) {
                    parseException = ex;
                    continue;
                }
                break;
            }
            // If no rewrite produced statements, the last parse error is rethrown; @SneakyThrows
            // lets checked exceptions through.
            if (holder.statements == null)
                throw parseException;
        }

    }

    public static TaintedQuery analyzeRange(
              TaintedInfo<String> tainted,
              List<Range> r,
              int appendedPosition) {
        TaintedQuery query = new TaintedQuery(tainted);

        StatementHolder statementHolder = new StatementHolder();
        try {
            // Uppercasing char by char keeps every taint range offset valid for this text.
            statementHolder.text = upperCaseSameLength(tainted.getValueAsString());
            if (appendedPosition != -1) { // commented query
                // On the '#' retry, everything from the comment position onwards is dropped before
                // parsing.
                statementHolder.text = statementHolder.text.substring(0, appendedPosition);
            }

            // Rewrites pad their replacements with spaces to the matched length, so offsets stay
            // aligned after a fallback.
            parseWithFallback(statementHolder); // may rewrite text here

            List<Statement> statements = statementHolder.statements.getStatements();

            // The texts of the tainted ranges, taken from the possibly rewritten text, with
            // semicolons kept for the double-query test.
            List<String> termsWithSemicolons = TaintedUtils.obtainRanges(statementHolder.text, TaintedUtils.consolidatedRanges(r));
            if (statements.isEmpty()) {
                LOGGER.debug("Error analyzing query:" + TaintedUtils.formatTainted(tainted));
                return query.addError(QueryError.NO_QUERY);
            } else if (statements.size() == 1) {
                query.statement = statements.get(0);
            } else {/* possible double query */

                // keep only ranges containing semicolons
                List<String> stripedRanges = new ArrayList<String>(termsWithSemicolons.size());
                // Only tainted text containing ';' can split the query into several statements.
                for (String t : termsWithSemicolons) {
                    if (t.indexOf(';') != -1)
                        stripedRanges.add(t);
                }

                for (String x : stripedRanges) {
                    // For tainted "1; DROP TABLE T", piece "1" must be found in some statement i
                    // and " DROP TABLE T" in statement i+1; a full chain means the taint injected
                    // a following statement.
                    String[] t = x.split(";");
                    for (int i = 0; i < statements.size(); ++i) {
                        String s = statements.get(i).toString();

                        List<String> matches = TaintedUtils.findRangeForFlexibleContains(s, t[0]);
                        if (matches.isEmpty())
                            continue;

                        boolean allmatches = true;
                        for (int j = 1; j < t.length && allmatches; ++j) {
                            // A piece with no statement left to hold it breaks the chain.
                            if (i + j >= statements.size()) {
                                allmatches = false;
                                break;
                            }
                            matches = TaintedUtils.findRangeForFlexibleContains(statements.get(i + j).toString(), t[j]);

                            if (matches.isEmpty()) {
                                // The parsed statement may lack a trailing comment, so only the
                                // text before "--" is matched; a hit ends the chain as a match.
                                if (t[j].contains("--")) { // query maybe commented
                                    String partialT_j = t[j].substring(0, t[j].indexOf("--"));
                                    matches = TaintedUtils.findRangeForFlexibleContains(statements.get(i + j).toString(), partialT_j);
                                    if (!matches.isEmpty()) { // Exploit match
                                        j = t.length; // exit loop
                                    }
                                }
                            }

                            allmatches = !matches.isEmpty();
                        }
                        if (allmatches) {
                            return query.addError(QueryError.DOUBLE_QUERY);
                        }
                    } // end statement loop

                } //end string loop
                // No chain was found, so analysis continues with the first statement only.
                query.statement = statements.get(0);

            }

            // Maps the ranges onto the statement text; a null result means some range could not be
            // located.
            List<String> t = TaintedUtils.parse(query, termsWithSemicolons, r, query.statement.toString());
            return t == null ? query.addError(QueryError.RANGE_NOT_FOUND) : query;

        } catch (Throwable e) {
            // Uses the exception's message, else its cause's message, else its toString.
            query.errorMessage = e.getMessage() != null ? e.getMessage() : e.getCause() != null ? e.getCause().getMessage() : e.toString();
            LOGGER.debug("Error analyzing query:" + TaintedUtils.formatTainted(tainted));

            // Uses the text as it stood when parsing failed, which may already be rewritten or
            // cut.
            ErrorLocation errorLocation = locateError(statementHolder.text, e);

            Range rg = findRange(errorLocation, r);
            if (rg != null) {
                // The tainted substring covering the error position.
                String prefix = statementHolder.text.substring(rg.getStart(), rg.getEnd());
                int commentPos = prefix.indexOf('#');
                // Only at the top level, so the retry cannot recurse further. For taint "1 OR
                // 1=1#" starting at 40, '#' is at offset 8, so the range becomes 40..48 and the
                // text is cut at 48.
                if (appendedPosition == -1 && commentPos != -1) {
                    Range commentedRg = new Range(rg.getStart(), rg.getStart() + commentPos);
                    TaintedQuery analyzedQuery = analyzeRange(tainted, Arrays.asList(commentedRg), rg.getStart() + commentPos);
                    // On success the statement and taint data are adopted, but the query is still
                    // flagged.
                    if (!analyzedQuery.containsErrors()) {
                        query.statement = analyzedQuery.statement;
                        query.taintedIds = analyzedQuery.taintedIds;
                        query.taintedRanges = analyzedQuery.taintedRanges;
                        return query.addError(QueryError.MYSQL_COMMENTED_QUERY);
                    }
                }

                int score = scoreInjection(prefix);
                // For percent escapes the decoded text is scored plus 5, and the higher of the two
                // scores is kept.
                if (prefix.contains("%")) { // check traps
                    try {// Unescape traps
                        String unescapedPrefix = URLDecoder.decode(prefix);
                        if (!unescapedPrefix.equals(prefix)) {
                            score = Math.max(score, 5 + scoreInjection(unescapedPrefix));
                        }
                    } catch (Exception e1) {
                        // malformed escapes are ignored
                    }

                }
                // For prefix "' OR 1=1", the leading quote gives 5 and " OR " gives 5 more plus 5
                // for '=', so 15 reaches the threshold of 10 and gives UNPARSEABLE_ATTACK.
                return score >= 10 ? query.addError(QueryError.UNPARSEABLE_ATTACK) : query.addError(QueryError.ERROR_ON_TAINTED);

            } else {
                // The error does not fall near any tainted range.
                return query.addError(QueryError.GENERIC_ERROR);
            }
        }

    }

    /**
     * An additive heuristic in which each padded keyword form counts separately. Every OR form
     * found adds 5 more if '=' appears anywhere, and " SELECT " scores 10 plus 5 for the bare
     * word.
     */
    private static int scoreInjection(String s) {
        int score = 0;

        if (s.contains("/*") || s.contains("*/")) {
            score += 10;
        }
        if (s.contains(" SELECT ") || s.contains("(SELECT ") || s.startsWith("SELECT ")) {
            score += 10;
        }
        if (s.contains("SELECT")) {
            score += 5;
        }

        if (s.contains("OR")) {
            for (String token : orTokens) {
                if (s.contains(token)) {
                    score += 5;
                    if (s.contains("=")) {
                        score += 5;
                    }
                }
            }
        }

        if (s.contains("||")) {
            score += 10;
        }

        if (s.startsWith("'")) {
            score += 5;
        }
        if (s.contains("(") && s.contains(")")) {
            score += 5;
        }

        if (s.contains("AND")) {
            for (String token : andTokens) {
                if (s.contains(token)) {
                    score += 5;
                }
            }
        }
        if (s.contains("--")) {
            score += 5;
        }
        return score;
    }


    /**
     * Character.toUpperCase maps one char to one char, unlike String.toUpperCase, which can expand
     * characters such as 'ß'.
     */
    private static String upperCaseSameLength(String s) {
        char[] c = s.toCharArray();
        for (int k = 0; k < c.length; k++) {
            c[k] = Character.toUpperCase(c[k]);
        }
        return new String(c);
    }

    /**
     * "AND" yields " AND ", "AND+", "+AND", "(AND", ")AND", "AND(" and "AND)".
     */
    private static String[] padKeywords(String keyword) {
        // keyword delimited by spaces, plus signs or parentheses
        return new String[]{" " + keyword + " ", keyword + "+", "+" + keyword, "(" + keyword, ")" + keyword, keyword + "(", keyword + ")",};
    }


    @Override
    public String formatOutput(String value) {
        // The argument is ignored; output always describes the wrapped tainted info.
        return TaintedUtils.formatTainted(info);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Tainted2Query [");
        if (errors != null) {
            builder.append("errors=");
            builder.append(errors);
            builder.append(", ");
        }
        if (errorMessage != null) {
            builder.append("errorMessage=");
            builder.append(errorMessage);
            builder.append(", ");
        }
        if (statement != null) {
            builder.append("statement=");
            builder.append(statement);
        }

        builder.append("]");
        return builder.toString();
    }

    /**
     * Returns the Range closest to the error (tainted)
     */
    static Range findRange(ErrorLocation location, List<Range> r) {
        // Returns the first range, in list order, that overlaps position - span through position +
        // 1. For position 12 and span 3, range 13..20 matches but 2..8 does not, since 8 < 9.
        for (Range range : r) {
            // compare with some tolerance around the error position
            if (range.getStart() <= location.position + 1 && range.getEnd() >= location.position - location.span) {
                return range;
            }
        }
        return null;
    }

    /**
     * An absolute offset into the query text plus a backward tolerance; UNKNOWN has position -1.
     */
    static class ErrorLocation {
        static final ErrorLocation UNKNOWN = new ErrorLocation(-1);
        int position;
        int span;

        private ErrorLocation(int position) {
            this(position, 0);
        }

        private ErrorLocation(int p, int s) {
            this.position = p;
            this.span = s;
        }
    }

    /**
     * For example: <BR>
     * Encountered
     * " &lt;LPAREN&gt; "(" "/*!23232" &lt;BIGINT_VALUE&gt; "2323221 "" at line 1 , column 1 .
     * <BR>
     * transforms by reading line/column to absolute position.
     */
    static ErrorLocation locateError(String completeText, Throwable e) {

        // Only a parser exception held as the cause is read; any other throwable yields UNKNOWN.
        if (e.getCause() instanceof ParseException || e.getCause() instanceof TokenMgrException) {
            if (completeText == null) {
                return ErrorLocation.UNKNOWN; //too late, no text
            }
            String msg = e.getCause().getMessage();
            // Errors at end of input get span 3, which widens the range match backwards.
            boolean eof = msg.contains("<EOF>");
            int lineIndex = msg.indexOf("line ");
            int colIndex = msg.indexOf("column ");
            if (lineIndex != -1) {
                int lineNo = Integer.parseInt(msg.substring(lineIndex + 5, msg.indexOf(',', lineIndex)));
                int charNo = Integer.parseInt(msg.substring(colIndex + 7, msg.indexOf('.', colIndex)));
                // normalize line breaks
                completeText = completeText.replace("\r\n", " \n").replace("\r", "\n");
                int lineXPos = 0;
                int lineI = lineNo;
                // Skips lineNo-1 newlines. With a 30-char first line, lineXPos is 31 and the
                // result is 31+5-1 = 35.
                while (lineI-- > 1) {
                    lineXPos = completeText.indexOf('\n', lineXPos) + 1;
                }
                return new ErrorLocation(lineXPos + charNo - 1, eof ? 3 : 0);
            }
        }
        return ErrorLocation.UNKNOWN;
    }
}
