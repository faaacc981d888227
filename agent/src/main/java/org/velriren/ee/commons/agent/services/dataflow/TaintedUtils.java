package org.velriren.ee.commons.agent.services.dataflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.analyzers.HttpRequest;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;

/**
 * Helpers over tainted ranges: merging, slicing, locating tainted terms in another text, and the
 * report text where tainted parts are wrapped in {@link #TAINT_START} and {@link #TAINT_END}.
 */
public class TaintedUtils {

    /**
     * Opens a tainted part in report text (the devtool shows it in bold).
     */
    public static final String TAINT_START = ":+-";

    /**
     * Closes a tainted part in report text.
     */
    public static final String TAINT_END = "-+:";

    private TaintedUtils() {
    }

    /**
     * Sorts copies of the ranges by start and merges the ones that overlap or touch. Empty and null
     * ranges are dropped; the given list and ranges are left untouched.
     */
    public static List<Range> consolidatedRanges(final List<Range> ranges) {
        final List<Range> sorted = new ArrayList<Range>(ranges.size());
        for (int i = 0; i < ranges.size(); i++) {
            final Range range = ranges.get(i);
            if (range != null && range.getEnd() > range.getStart()) {
                sorted.add(new Range(range.getStart(), range.getEnd()));
            }
        }
        Collections.sort(sorted, new Comparator<Range>() {
            @Override
            public int compare(final Range r1, final Range r2) {
                return r1.getStart() < r2.getStart() ? -1 : r1.getStart() == r2.getStart() ? 0 : 1;
            }
        });
        final List<Range> result = new ArrayList<Range>(sorted.size());
        Range last = null;
        for (int i = 0; i < sorted.size(); i++) {
            final Range range = sorted.get(i);
            if (last != null && range.getStart() <= last.getEnd()) {
                last.setEnd(Math.max(last.getEnd(), range.getEnd()));
            } else {
                result.add(range);
                last = range;
            }
        }
        return result;
    }

    /**
     * The tainted parts of the value, one per range of the value.
     */
    public static List<String> obtainRanges(final TaintedInfo info, final boolean upperCase) {
        return obtainRanges(info, upperCase, info.getRanges());
    }

    /**
     * The parts of the value covered by the given ranges, one per range and in the same order,
     * upper-cased when asked.
     */
    public static List<String> obtainRanges(final TaintedInfo info, final boolean upperCase, final List<Range> ranges) {
        final List<String> parts = obtainRanges(info.getValueAsString(), ranges);
        if (upperCase) {
            for (int i = 0; i < parts.size(); i++) {
                parts.set(i, parts.get(i).toUpperCase());
            }
        }
        return parts;
    }

    /**
     * The parts of the text covered by the ranges, one per range and in the same order. Ranges are
     * clipped to the text, so a range past its end gives a shorter or empty part.
     */
    public static List<String> obtainRanges(final String text, final List<Range> ranges) {
        final List<String> parts = new ArrayList<String>(ranges.size());
        final int length = text.length();
        for (int i = 0; i < ranges.size(); i++) {
            final Range range = ranges.get(i);
            final int start = Math.max(0, Math.min(range.getStart(), length));
            final int end = Math.max(start, Math.min(range.getEnd(), length));
            parts.add(text.substring(start, end));
        }
        return parts;
    }

    /**
     * Locates the tainted terms in the text and records each one found in the adapter (its text
     * there and its range). The ranges are where the terms were in their own text and serve as
     * position hints. Blank terms are skipped.
     *
     * @return the located terms, or null when a term is not found in the text
     */
    public static List<String> parse(final TaintedAdapter adapter, final List<String> terms, final List<Range> ranges,
            final String text) {
        adapter.taintedIds.clear();
        adapter.taintedRanges.clear();
        final List<Range> hints = ranges != null ? consolidatedRanges(ranges) : null;
        final boolean useHints = hints != null && hints.size() == terms.size();
        int from = 0;
        for (int i = 0; i < terms.size(); i++) {
            final String term = terms.get(i);
            if (term == null || term.trim().length() == 0) {
                continue;
            }
            final int hint = useHints ? hints.get(i).getStart() : -1;
            int[] found = null;
            if (hint >= from && text.regionMatches(hint, term, 0, term.length())) {
                found = new int[]{hint, hint + term.length()};
            }
            if (found == null) {
                found = locate(text, term, from, hint);
            }
            if (found == null && from > 0) {
                found = locate(text, term, 0, hint);
            }
            if (found == null) {
                return null;
            }
            adapter.taintedIds.add(text.substring(found[0], found[1]));
            adapter.taintedRanges.add(new Range(found[0], found[1]));
            from = found[1];
        }
        return adapter.taintedIds;
    }

    /**
     * Finds the term at or after from: an exact occurrence first, else a flexible one (see
     * {@link #findRangeForFlexibleContains}). Among several, the one nearest the hint wins, or the
     * first when there is no hint.
     */
    private static int[] locate(final String text, final String term, final int from, final int hint) {
        int[] best = null;
        int index = text.indexOf(term, from);
        while (index != -1) {
            if (best == null || Math.abs(index - hint) < Math.abs(best[0] - hint)) {
                best = new int[]{index, index + term.length()};
            }
            if (hint < 0 || index > hint) {
                break;
            }
            index = text.indexOf(term, index + 1);
        }
        if (best != null) {
            return best;
        }
        final Matcher matcher = flexiblePattern(term).matcher(text);
        int start = from;
        while (start <= text.length() && matcher.find(start)) {
            if (best == null || Math.abs(matcher.start() - hint) < Math.abs(best[0] - hint)) {
                best = new int[]{matcher.start(), matcher.end()};
            }
            if (hint < 0 || matcher.start() > hint) {
                break;
            }
            start = matcher.start() + 1;
        }
        return best;
    }

    /**
     * Finds the term in the text ignoring case and whitespace differences (a parser that reprints a
     * query may add or drop spaces, e.g. "1=1" becomes "1 = 1").
     *
     * @return the matching parts of the text; empty when none, one empty string for a blank term
     */
    public static List<String> findRangeForFlexibleContains(final String text, final String term) {
        final List<String> matches = new ArrayList<String>(1);
        if (term.trim().length() == 0) {
            matches.add("");
            return matches;
        }
        final Matcher matcher = flexiblePattern(term).matcher(text);
        while (matcher.find()) {
            matches.add(matcher.group());
        }
        return matches;
    }

    /**
     * Term characters in order, whitespace ignored, any whitespace allowed between them.
     */
    private static Pattern flexiblePattern(final String term) {
        final StringBuilder regex = new StringBuilder(term.length() * 8);
        for (int i = 0; i < term.length(); i++) {
            final char c = term.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (regex.length() > 0) {
                regex.append("\\s*");
            }
            regex.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * The value as report text, tainted parts wrapped in markers.
     */
    public static String formatTainted(final TaintedInfo info) {
        if (info == null) {
            return null;
        }
        return formatTainted(info.getValueAsString(), info.getRanges());
    }

    /**
     * The given text of the value as report text, marked with the value's ranges.
     */
    public static String formatTainted(final TaintedInfo info, final String value) {
        return formatTainted(value, info != null ? info.getRanges() : Collections.<Range>emptyList());
    }

    /**
     * The text with the given ranges wrapped in markers, e.g. "id=:+-1 OR 1=1-+:".
     */
    public static String formatTainted(final String value, final List<Range> ranges) {
        if (value == null) {
            return null;
        }
        final List<Range> consolidated = consolidatedRanges(ranges);
        final StringBuilder sb = new StringBuilder(value.length() + consolidated.size() * 6);
        int pos = 0;
        for (int i = 0; i < consolidated.size(); i++) {
            final Range range = consolidated.get(i);
            final int start = Math.max(pos, Math.min(range.getStart(), value.length()));
            final int end = Math.min(range.getEnd(), value.length());
            if (end <= start) {
                continue;
            }
            sb.append(value, pos, start).append(TAINT_START).append(value, start, end).append(TAINT_END);
            pos = end;
        }
        return sb.append(value, pos, value.length()).toString();
    }

    /**
     * Text dump of the current data flow's tainted objects, for debug logging at request end.
     */
    public static String dumpTaintedInfo(final String uri) {
        final StringBuilder sb = new StringBuilder("Tainted objects of ").append(uri).append(": ");
        final LocalDataFlow flow = ContextHolder.getLocalDataFlow();
        if (flow == null) {
            return sb.append("no data flow").toString();
        }
        try {
            return sb.append(flow).toString();
        } catch (RuntimeException e) {
            // the store's own dump sorts by parameter name and fails on unnamed entries
            final TaintedObjects taintedObjects = flow.getTaintedObjects();
            sb.append("TaintedObjects [");
            if (taintedObjects != null) {
                for (TaintedObject<?> tainted : new ArrayList<TaintedObject<?>>(taintedObjects.getAll())) {
                    sb.append("\n\t").append(tainted);
                }
            }
            return sb.append("]").toString();
        }
    }

    /**
     * The application of the source: the one captured by the tainted object (async tracking),
     * otherwise the current one.
     */
    public static Application getApplication(final VulnerabilitySourceInfo info) {
        if (info instanceof TaintedObject) {
            final Application application = ((TaintedObject<?>) info).getApplication();
            if (application != null) {
                return application;
            }
        }
        return ContextHolder.getApplication();
    }

    /**
     * The request of the source: the one captured by the tainted object (async tracking), otherwise
     * the current one.
     */
    public static HttpRequest getHttpRequest(final VulnerabilitySourceInfo info) {
        if (info instanceof TaintedObject) {
            final HttpRequest request = ((TaintedObject<?>) info).getRequest();
            if (request != null) {
                return request;
            }
        }
        return ContextHolder.getHttpRequest();
    }
}
