/*
 * Performs regex replacement on a tainted string while carrying character ranges into the result.
 * Ranges of the source string outside each match are moved by the running length difference. Each
 * replacement span gets either the replacement's own ranges or one new range covering it.
 * replaceTainted turns plain text search-and-replace into a literal pattern and quoted
 * replacement, and replaceWithPattern runs the match loop and records the built range list on the
 * new string.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;

public class StringHelper {

    static String replaceTainted(TaintedObjects taintedObjects, TaintedObject<?> subEligible, TaintedObject<?> eligibleTo, String from, CharSequence regex, CharSequence to) {
        // The literal pattern and quoted replacement make this a plain text replace, and
        // Integer.MAX_VALUE lets it cover every occurrence.
        return replaceWithPattern(taintedObjects, subEligible, eligibleTo, from, Pattern.compile(regex.toString(), Pattern.LITERAL), Matcher.quoteReplacement(to.toString()), Integer.MAX_VALUE);
    }

    static String replaceWithPattern(TaintedObjects taintedObjects, TaintedObject<?> subEligible, TaintedObject<?> eligibleTo, String from, Pattern pattern, String newString, int limit) {
        int escapedLength = eligibleTo != null ? eligibleTo.getValueAsString().length() : 0;
        Matcher matcher = pattern.matcher(from);
        // offset is how far source positions after previousEnd move in the output; e.g. replacing
        // each "-" in "a-b-c" with "+++" gives offset 2 after the first match and 4 after the
        // second, so a range on 'c' at 4..5 lands at 8..9.
        int previousEnd = 0, offset = 0;
        List<Range> subRanges = subEligible != null ? subEligible.getRanges() : Collections.<Range>emptyList(),
                eligibleRanges = eligibleTo != null ? eligibleTo.getRanges() : Collections.<Range>emptyList();
        final List<Range> newRanges = new ArrayList<Range>();
        boolean found = matcher.find();
        if (found) {
            StringBuffer sb = new StringBuffer();
            while (true) {
                addShiftedRanges(previousEnd, matcher.start(), offset, subRanges, newRanges);
                // appendReplacement first copies the text between previousEnd and the match, so
                // the replacement begins at the current length plus that gap.
                int newStart = sb.length() + matcher.start() - previousEnd;
                matcher.appendReplacement(sb, newString);
                if (eligibleTo != null) {
                    // If the emitted span's length differs from eligibleTo's value, e.g. when
                    // group references expand, the whole span becomes one range; otherwise
                    // eligibleTo's ranges are copied and shifted to newStart.
                    if (sb.length() - newStart != escapedLength) {
                        newRanges.add(new Range(newStart, sb.length()));
                    } else {
                        addShiftedRanges(0, escapedLength, newStart, eligibleRanges, newRanges);
                    }
                }
                previousEnd = matcher.end();
                offset = sb.length() - previousEnd;
                // limit counts replacements: it drops by one per match and searching stops at
                // zero, so a limit of 1 replaces only the first match.
                if (--limit > 0) {
                    found = matcher.find();
                }
                if (!found || limit <= 0) {
                    break;
                }
            }
            // Carries ranges from the unmatched tail after the last match.
            addShiftedRanges(previousEnd, from.length(), offset, subRanges, newRanges);
            matcher.appendTail(sb);
            final String newResult = sb.toString();
            // taintedObjects is dereferenced here, so it must not be null whenever the pattern
            // matches.
            taintedObjects.taintIfInputIsTainted(subEligible != null ? subEligible : eligibleTo, newResult, true,
                                                 newRanges.toArray(new Range[newRanges.size()]));
            return newResult;
        }
        // With no match the input string is returned unchanged and nothing is recorded.
        return from;
    }

    /**
     * Clips each range to the window start..end and moves it by offset; ranges wholly outside are
     * dropped. The branches handle ranges inside, overlapping the end, overlapping the start, and
     * spanning the window; e.g. window 2..5, range 1..7, offset 3 gives 5..8.
     */
    private static void addShiftedRanges(int start, int end, int offset, List<Range> fromRanges, List<Range> toRanges) {
        for (Range range : fromRanges) {
            if (range.getStart() >= start && range.getEnd() <= end) {
                toRanges.add(new Range(range.getStart() + offset, range.getEnd() + offset));
            } else if (range.getStart() >= start && range.getStart() < end && range.getEnd() > end) {
                toRanges.add(new Range(range.getStart() + offset, end + offset));
            } else if (range.getEnd() <= end && range.getEnd() > start && range.getStart() < start) {
                toRanges.add(new Range(start + offset, range.getEnd() + offset));
            } else if (range.getEnd() > end && range.getStart() < start) {
                toRanges.add(new Range(start + offset, end + offset));
            }
        }
    }
}
