package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.api.SubRange;

/**
 * Range helpers for CharSequence propagation. Offsets are character positions, and a range
 * covering a whole sequence is built as (0, length).
 */
public class CharSequenceTools extends DataFlowTools {

    /**
     * Taints {@code input} from {@code obj} when {@code obj} is a {@code CharSequence}.
     *
     * @param to the tainting registry
     * @param input the {@code CharSequence} to be tainted
     * @param obj the possible source of the taint
     * @param determineRangesByValue whether the ranges are determined by value
     * @param ranges ranges to be marked as tainted in the object
     * @return the {@code CharSequence} received in {@code input}
     * @see TaintedObjects#taintIfInputIsTainted(Object, CharSequence, boolean, Range...)
     */
    @SuppressWarnings("unchecked")
    static <T extends CharSequence> T taintIfTainted(
            final TaintedObjects to, T input, Object obj, boolean determineRangesByValue, Range... ranges
    ) {
        // A source that is not a CharSequence never taints the input. The input is returned
        // unchanged and nothing is registered.
        if (obj instanceof CharSequence) {
            return taintSequenceWith(to, input, (CharSequence) obj, determineRangesByValue, ranges);
        }
        return input;
    }

    /**
     * Taints the whole {@code target} from {@code source} when {@code source} is tainted.
     *
     * @param target the {@code CharSequence} to be tainted
     * @param source the possible source of the taint
     * @return the {@code target}
     */
    protected static <T extends CharSequence> T taintAsSubRange(T target, CharSequence source) {
        TaintedObjects to = ContextHolder.getTaintedObjects();
        // The whole target is tainted only when the source itself is registered, with one SubRange
        // over all of target's characters.
        if (to != null && to.get(source) != null) {
            return taintSequenceWith(to, target, source, false, new SubRange(0, target.length(), 0));
        }
        return target;
    }

    /**
     * Carries {@code source} over to a value built from it: the whole {@code target} is tainted
     * from a tainted {@code source}, and a hard-coded {@code source} makes {@code target} hard-coded.
     *
     * @param target the {@code CharSequence} built from {@code source}
     * @param source the possible source of the taint and of the hard-coded origin
     * @return the {@code target}
     */
    protected static <T extends CharSequence> T propagateTaint(T target, CharSequence source) {
        return addIfHardCoded(taintAsSubRange(target, source), source);
    }

    /**
     * There is no null check on to, so callers must pass a live registry.
     */
    static <T extends CharSequence> T taintFromTaintedObject(TaintedObjects to, T target, TaintedObject<?> source,
            Range... ranges) {
        to.taintIfInputIsTainted(source, target, false, ranges);
        return target;
    }

    /**
     * Returns the ranges of the object which overlap the range specified by {@code start} and {@code end},
     * relative to {@code start} and clipped to that range.
     * <p/>
     * If {@code start == 5} and {@code end == 12} and the object has a range as {[10, 20]}, then a range
     * {[5, 7]} will be returned.
     *
     * @param to the tainting registry
     * @param obj the object on which the ranges will be evaluated against
     * @param start the start of the range
     * @param end the end of the range
     * @return the ranges included in the provided range, or {@code null} if the object is not tainted
     */
    static Range[] getRangesWithin(TaintedObjects to, Object obj, int start, int end) {
        if (to == null) {
            return null;
        }
        TaintedObject taintedObject = to.get(obj);
        if(taintedObject != null) {
            List<Range> inputRanges = taintedObject.getRanges();
            List<Range> result = new ArrayList<Range>();
            for (Range range : inputRanges) {
                // The bounds are inclusive, so a range that only touches a boundary is kept as an
                // empty range. For example, [12, 20] with start 5 and end 12 gives [7, 7].
                if(range.getEnd() >= start && range.getStart() <= end) {
                    if (range.getStart() >= start && range.getEnd() <= end) {
                        result.add(new Range(range.getStart() - start, range.getEnd() - start));
                    } else {
                        // A partial overlap is clipped to the window and shifted by start. For
                        // example, [2, 9] with start 5 and end 12 gives [0, 4].
                        result.add(new Range(Math.max(range.getStart() - start, 0), Math.min(range.getEnd() - start, end - start)));
                    }
                }
            }
            // An empty array means the object is tainted but nothing overlaps, which is distinct
            // from null (not tainted).
            return result.toArray(new Range[result.size()]);
        }
        return null;
    }

    /**
     * Removes the section between {@code start} and {@code end} from the ranges of {@code targetObj} and then
     * inserts {@code wholeLength} characters coming from {@code srcObj} at {@code start}.
     *
     * @param to The Tainted Objects registry of the current context in use
     * @param targetObj the target object
     * @param srcObj the inserted object
     * @param start the start of the replaced section
     * @param end the end of the replaced section
     * @param wholeLength the length of the inserted content
     * @return the new ranges for {@code targetObj}
     */
    static Range[] shiftRanges(TaintedObjects to, Object targetObj, Object srcObj, int start, int end, int wholeLength) {
        if (to == null) {
            return null;
        }
        // Removal has to run first so the insertion offsets apply to the already shrunk ranges.
        // Its return value carries nothing.
        removeRanges(to, targetObj, start, end);
        return replaceRanges(to, targetObj, srcObj, start, wholeLength);
    }

    /**
     * Shifts the ranges of {@code targetObj} for an insertion of {@code wholeLength} characters coming from
     * {@code srcObj} at {@code start}.
     *
     * @param to The Tainted Objects registry of the current context in use
     * @param targetObj the target object
     * @param srcObj the inserted object
     * @param start the insertion position
     * @param wholeLength the length of the inserted content
     * @return the new ranges for {@code targetObj}
     */
    static Range[] replaceRanges(TaintedObjects to, Object targetObj, Object srcObj, int start, int wholeLength) {
        if (to == null) {
            return null;
        }
        return replaceRangesWith(to, targetObj, to.get(srcObj), start, wholeLength);
    }

    static Range[] replaceRangesWith(TaintedObjects to, Object targetObj, TaintedObject<?> srcTaint, int start, int wholeLength) {
        if (to == null) {
            return null;
        }
        TaintedObject taintedObject = to.get(targetObj);
        if(taintedObject != null) {
            List<Range> inputRanges = taintedObject.getRanges();
            List<Range> result = new ArrayList<Range>();
            for (Range range : inputRanges) {
                // Ranges that end before the insertion point are left untouched.
                if (range.getEnd() < start) {
                    continue;
                }
                // A range straddling the insertion point is split. The head stays in place and the
                // tail moves past the inserted text. For example, [2, 8] with start 5 and length 3
                // becomes [2, 5] plus [8, 11].
                if (range.getStart() < start && range.getEnd() > start) {
                    int diffWithEnd = range.getEnd() - start;
                    range.setEnd(start);
                    result.add(new Range(start  + wholeLength, start + wholeLength + diffWithEnd));
                }
                else {
                    // Ranges adjusted here are the Range instances returned by getRanges, modified
                    // in place rather than added to result.
                    range.setStart(range.getStart() + wholeLength);
                    range.setEnd(range.getEnd() + wholeLength);
                }
            }
            if (srcTaint != null) {
                for (Range range : srcTaint.getRanges()) {
                    // Source ranges are offset by start, and their ends are clipped to the
                    // inserted length. For example, [1, 10] with start 4 and length 6 gives [5,
                    // 10].
                    result.add(new Range(start + range.getStart(), start + Math.min(range.getEnd(), wholeLength)));
                }
            }
            return result.toArray(new Range[result.size()]);
        }
        else {
            // With an untainted target, the result is one SubRange built from the inserted length
            // and the insertion offset, whether or not the source is tainted.
            return new Range[]{new SubRange(0, wholeLength, start)};
        }
    }

    /**
     * Adjusts the ranges of {@code targetObj} for the removal of the section between {@code start} and
     * {@code end}.
     *
     * @param to The Tainted Objects registry of the current context in use
     * @param targetObj the target object
     * @param start the start of the removed section
     * @param end the end of the removed section
     * @return an empty array
     */
    static Range[] removeRanges(TaintedObjects to, Object targetObj, int start, int end) {
        if (to == null) {
            return null;
        }
        TaintedObject taintedObject = to.get(targetObj);
        if(taintedObject != null) {
            List<Range> inputRanges = taintedObject.getRanges();
            // This is the number of removed characters. Ranges wholly after the section move left
            // by this amount.
            int diff = end - start;
            for (Range range : inputRanges) {
                if (range.getEnd() < start) {
                    continue;
                }
                // For example, removing [3, 7] moves [10, 15] to [6, 11].
                if (range.getStart() > end) {
                    range.setStart(range.getStart() - diff);
                    range.setEnd(range.getEnd() - diff);
                }
                else if (range.getStart() >= start && range.getEnd() <= end) {
                    // A range fully inside the removed section is collapsed to [0, 0], not deleted
                    // from the list.
                    range.setStart(0);
                    range.setEnd(0);
                }
                else if (range.getStart() < start) {
                    // A range starting before the section keeps its start and loses the overlapped
                    // part. For example, [1, 10] with [3, 7] removed gives [1, 6].
                    range.setEnd(range.getEnd() - Math.min(range.getEnd() - start, end - start));
                } else {
                    // A range starting inside the section has its start pulled back to start. For
                    // example, [5, 12] with [3, 7] removed starts at 3.
                    range.setStart(range.getStart() - Math.min(range.getStart() - start, end - start));
                    range.setEnd(range.getEnd() - diff);
                }
            }
        }
        return new Range[0];
    }

    /**
     * Truncate internal ranges to the specified length.
     * <ul>
     * <li>
     * If the new length is 0, then the {@code CharSequence} is removed from {@code TaintedObjects}
     * </li>
     * <li>
     * If the new length is &gt; 0 then any ranges which overlap the length are truncated.
     * </li>
     * </ul>
     * @param length the new length associated to the {@code CharSequence}
     * @param cs the {@code CharSequence} to be updated, and from which the ranges can be found in {@code to}
     * @param to the tainting registry
     */
    public static void setLength(int length, CharSequence cs, TaintedObjects to) {
        if(to == null) {
            return;
        }
        if (length == 0) {
            // A zero length drops the whole registration without looking at ranges.
            to.remove(cs);
        } else {
            TaintedObject taintedObject = to.get(cs);
            if(taintedObject != null) {
                List<Range> ranges = taintedObject.getRanges();
                // Truncate last range and delete any later ranges.
                Iterator<Range> iterator = ranges.iterator();
                while(iterator.hasNext()) {
                    Range rng = iterator.next();
                    // For length 5, [3, 8] becomes [3, 5] and [6, 9] is removed. [1, 4] is
                    // untouched.
                    if (rng.getEnd() > length) {
                        if (rng.getStart() >= length) iterator.remove();
                        else rng.setEnd(length);
                    }
                }
                // If every range was cut away, the entry is deregistered so no taint with empty
                // ranges remains.
                if (ranges.isEmpty()) {
                    to.remove(cs);
                }
            }
        }
    }

}
