package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.api.SubRange;
import org.velriren.ee.dataflow.util.DataFlowUtil;

/**
 * Static handlers for StringBuffer calls. The buffer is changed in place, so the ranges of the
 * same receiver object are updated and that object is returned.
 */
public class StringBufferAspect extends CharSequenceTools {

    /**
     * Method that registers a constructor call to a {@link StringBuffer} and
     * propagates the taint, when the passed argument is also a {@link String}.
     * 
     * @param str given {@link String}.
     * @param stringBuffer resulting {@link StringBuffer}.
     */
    public static StringBuffer init(String str, StringBuffer stringBuffer) {
        // The new buffer takes over the taint of the source String.
        return propagateTaint(stringBuffer, str);
    }

    /**
     * Method that registers a constructor call to a {@link StringBuffer} and
     * propagates the taint, when the passed argument is also a
     * {@link CharSequence}.
     * 
     * @param charSequence given {@link CharSequence}.
     * @param stringBuffer resulting {@link StringBuffer}.
     */
    public static StringBuffer init(CharSequence charSequence, StringBuffer stringBuffer) {
        return propagateTaint(stringBuffer, charSequence);
    }

    /**
     * Handler for {@link StringBuffer#append(String)} calls.
     * 
     * @param thisStringBuffer
     *            target {@link StringBuffer} where the String is appended.
     * @param str
     *            String to be appended.
     * @return resulting {@link StringBuffer}.
     */
    public static StringBuffer append(StringBuffer thisStringBuffer, String str) {
        // The registry is looked up through the receiver; the appended String's taint is checked
        // in appendTainted.
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

        return InternalMethods.appendTainted(thisStringBuffer, str, taintedObjects);
    }

    /**
     * Handler for {@link StringBuffer#append(StringBuffer)} calls.
     * 
     * @param thisStringBuffer target {@link StringBuffer} where the StringBuffer
     *        is appended.
     * @param argStringBuffer StringBuffer to be appended.
     * @return resulting {@link StringBuffer}.
     */
    public static StringBuffer append(StringBuffer thisStringBuffer, StringBuffer argStringBuffer) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

        // Check if the appended stringbuffer is tainted
        TaintedObject taintedArgument = (taintedObjects == null) ? null : taintedObjects.get(argStringBuffer);

        if (taintedArgument != null) {
            // The offset is read before appending, because the new text starts at the old length.
            // For example, "abc" plus a 2-char buffer gives SubRange(0, 2, 3).
            int offset = thisStringBuffer.length();

            // String.valueOf keeps the length equal to what append writes, including the 4 chars
            // of "null" for a null argument.
            Range[] ranges = new Range[] { new SubRange(0, String.valueOf(argStringBuffer).length(), offset) };

            return taintFromTaintedObject(taintedObjects, thisStringBuffer.append(argStringBuffer), taintedArgument, ranges);
        }

        return thisStringBuffer.append(argStringBuffer);
    }

    /**
     * Handler for {@link StringBuffer#append(Object)} calls.
     * 
     * @param thisStringBuffer target {@link StringBuffer} where the object is
     *        appended.
     * @param obj object to be appended.
     * @return resulting {@link StringBuffer}.
     */
    public static StringBuffer append(StringBuffer thisStringBuffer, Object obj) {
        // Characters skip the registry lookup and take the plain append path.
        if (!(obj instanceof Character)) {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);
            if (taintedObjects != null) {
                return InternalMethods.appendObjectTainted(thisStringBuffer, obj, taintedObjects);
            }
        }

        return thisStringBuffer.append(obj);
    }

    /**
     * Handler for {@link StringBuffer#append(CharSequence)} calls.
     * 
     * @param thisStringBuffer target {@link StringBuffer} where the char
     *        sequence is appended.
     * @param charSequence char sequence which is appended.
     * @return resulting {@link StringBuffer}.
     */
    public static StringBuffer append(StringBuffer thisStringBuffer, CharSequence charSequence) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

        // Check if the appended char sequence is tainted
        TaintedObject taintedArgument = (taintedObjects == null) ? null : taintedObjects.get(charSequence);

        if (taintedArgument != null) { // Append the taint

            int offset = thisStringBuffer.length();
            // String.valueOf mirrors append's text, so the range length matches for a null
            // sequence too.
            Range[] ranges = new Range[] { new SubRange(0, String.valueOf(charSequence).length(), offset) };

            return taintFromTaintedObject(taintedObjects, thisStringBuffer.append(charSequence), taintedArgument, ranges);
        }

        return thisStringBuffer.append(charSequence);
    }

    /**
     * Handler for subsequences within {@link StringBuffer} objects.
     * 
     * @param thisStringBuffer target {@link StringBuffer} where the char
     *        sequence is appended.
     * @param charSequence char sequence which is appended.
     * @param start beginning index of the subsequence
     * @param end end index of the subsequence
     * @return resulting {@link StringBuffer}.
     */
    public static StringBuffer append(StringBuffer thisStringBuffer, CharSequence charSequence, int start, int end) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

        // Check if the appended char sequence is tainted
        TaintedObject taintedArgument = (taintedObjects == null) ? null : taintedObjects.get(charSequence);

        // When start equals end nothing is appended, so no range is recorded.
        if ((taintedArgument != null) && (start != end)) { // Append the taint
            int offset = thisStringBuffer.length();
            // Source positions start to end land at the old length. For example, appending
            // "hello", 1, 4 onto a 2-char buffer maps "ell" to chars 2 to 4.
            Range[] ranges = new Range[] { new SubRange(start, end, offset) };

            return taintFromTaintedObject(taintedObjects, thisStringBuffer.append(charSequence, start, end), taintedArgument,
                    ranges);
        }

        return thisStringBuffer.append(charSequence, start, end);
    }

    /**
     * Handler for {@link StringBuffer#insert(int, Object)}.
     * 
     *
     * @param thisStringBuffer desired {@link StringBuffer} index where the new
     *        String will be inserted
     * @param offset index to insert into
     * @param obj object to convert and insert.
     * @return resulting {@link StringBuffer}.
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, Object obj) {
        try {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

            // The text is converted once, so obj.toString runs a single time and the range length
            // matches what was inserted.
            String content = String.valueOf(obj);
            // The insert runs before any range work. A bad offset throws here and leaves the
            // recorded ranges untouched.
            thisStringBuffer.insert(offset, content);

            Range[] ranges = replaceRanges(taintedObjects, thisStringBuffer, obj, offset, content.length());
            return taintIfTainted(taintedObjects, thisStringBuffer, obj, true, ranges);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Handler for {@link StringBuffer#insert(int, String)}.
     * 
     * @param thisStringBuffer desired {@link StringBuffer} index where the new
     *        String will be inserted
     * @param offset index to insert into
     * @param str String to insert.
     * @return resulting {@link StringBuffer}.
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, String str) {
        try {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);
            thisStringBuffer.insert(offset, str);

            // String.valueOf gives 4 for null, matching the "null" text that insert writes.
            Range[] ranges = replaceRanges(taintedObjects, thisStringBuffer, str, offset, String.valueOf(str).length());
            return taintIfTainted(taintedObjects, thisStringBuffer, str, true, ranges);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Handler for {@link StringBuffer#insert(int, CharSequence)}.
     * 
     * @param thisStringBuffer desired {@link StringBuffer} index where the new
     *        String will be inserted
     * @param offset index to insert into
     * @param s String / StringBuffer to insert.
     * @return resulting {@link StringBuffer}.
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, CharSequence s) {
        try {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);
            thisStringBuffer.insert(offset, s);

            Range[] ranges = replaceRanges(taintedObjects, thisStringBuffer, s, offset, String.valueOf(s).length());
            return taintIfTainted(taintedObjects, thisStringBuffer, s, true, ranges);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Handler for {@link StringBuffer#insert(int, char[])}.
     * 
     * @param thisStringBuffer desired {@link StringBuffer} index where the new
     *        String will be inserted
     * @param offset index to insert into
     * @param str String to insert.
     * @return resulting {@link StringBuffer}.
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, char[] str) {
        try {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);
            // A null array throws here, which is why str.length below is never reached with null.
            // Only index errors are caught.
            thisStringBuffer.insert(offset, str);

            if (taintedObjects != null) {
                TaintedObject taintedInput = taintedObjects.get(str);
                // This overload passes the looked-up TaintedObject to replaceRanges instead of the
                // array itself.
                Range[] ranges = replaceRanges(taintedObjects, thisStringBuffer, taintedInput, offset, str.length);
                taintedObjects.taintIfInputIsTainted(thisStringBuffer, str, true, ranges);
            }
            return thisStringBuffer;
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Handler for {@link StringBuffer#insert(int, int)}
     * @param thisStringBuffer {@link StringBuffer} target
     * @param offset index to insert into
     * @param i integer to insert
     * @return {@link StringBuffer} with insertion
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, int i) {
        // Primitive inserts are turned into their String form and routed through the String
        // overload. Existing ranges after offset are shifted there, and offset checks happen there
        // too.
        return StringBufferAspect.insert(thisStringBuffer, offset, Integer.toString(i));
    }

    /**
     * Handler for {@link StringBuffer#insert(int, long)}.
     * @param thisStringBuffer {@link StringBuffer} target
     * @param offset index to insert into
     * @param l long to insert
     * @return {@link StringBuffer} with insertion
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, long l) {
        return StringBufferAspect.insert(thisStringBuffer, offset, Long.toString(l));
    }

    /**
     * Handler for {@link StringBuffer#insert(int, double)} calls.
     * @param thisStringBuffer {@link StringBuffer} target
     * @param offset index to insert into
     * @param d double to be inserted
     * @return {@link StringBuffer} with insertion
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, double d) {
        return StringBufferAspect.insert(thisStringBuffer, offset, Double.toString(d));
    }

    /**
     * Handler for {@link StringBuffer#insert(int, float)} calls.
     * @param thisStringBuffer {@link StringBuffer} receiver
     * @param offset index to insert into
     * @param f float to insert
     * @return {@link StringBuffer} with insertion
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, float f) {
        return StringBufferAspect.insert(thisStringBuffer, offset, Float.toString(f));
    }

    /**
     * Handler for {@link StringBuffer#insert(int, char)} calls.
     * @param thisStringBuffer {@link StringBuffer} target
     * @param offset index to insert into
     * @param c char to be inserted
     * @return {@link StringBuffer} with insertion
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, char c) {
        return StringBufferAspect.insert(thisStringBuffer, offset, Character.toString(c));
    }

    /**
     * Handler for {@link StringBuffer#insert(int, boolean)} calls.
     * @param thisStringBuffer {@link StringBuffer} target
     * @param offset index to insert into
     * @param b boolean value to be inserted into the stringbuffer
     * @return {@link StringBuffer} with insertion
     */
    public static StringBuffer insert(StringBuffer thisStringBuffer, int offset, boolean b) {
        return StringBufferAspect.insert(thisStringBuffer, offset, Boolean.toString(b));
    }

    /**
     * Handler for {@link StringBuffer#replace(int, int, String)}.
     * 
     * @param thisStringBuffer desired {@link StringBuffer}
     * @param start start index.
     * @param end end index.
     * @param str new {@link String}.
     * @return modified {@link StringBuffer}.
     */
    public static StringBuffer replace(StringBuffer thisStringBuffer, int start, int end, String str) {
        try {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);
            // The buffer is changed first; shiftRanges then gets the old span and the new text
            // length. For example, replace(2, 5, "x") removes 3 chars and adds 1.
            thisStringBuffer.replace(start, end, str);
            Range[] ranges = shiftRanges(taintedObjects, thisStringBuffer, str, start, end, String.valueOf(str)
                    .length());

            return taintIfTainted(taintedObjects, thisStringBuffer, str, true, ranges);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Handler for {@link StringBuffer#substring(int)}.
     * 
     * @param thisStringBuffer {@link StringBuffer} from which to retrieve
     *        substring
     * @param beginIndex beginning index
     * @return String containing substring
     */
    public static String substring(StringBuffer thisStringBuffer, int beginIndex) {
        try {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

            // Arguments are evaluated left to right, so substring throws before getRangesWithin
            // runs.
            return taintIfTainted(taintedObjects, thisStringBuffer.substring(beginIndex), thisStringBuffer, false,
                    getRangesWithin(taintedObjects, thisStringBuffer, beginIndex, thisStringBuffer.length()));
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Handler for {@link StringBuffer#substring(int, int)}.
     * 
     * @param thisStringBuffer {@link StringBuffer} from which to retrieve
     *        substring
     * @param beginIndex beginning index
     * @param endIndex end index
     * @return String containing substring
     */
    public static String substring(StringBuffer thisStringBuffer, int beginIndex, int endIndex) {
        try {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

            // Bad indices throw here, before ranges are computed.
            String substring = thisStringBuffer.substring(beginIndex, endIndex);
            return taintIfTainted(taintedObjects, substring, thisStringBuffer, false,
                    getRangesWithin(taintedObjects, thisStringBuffer, beginIndex, endIndex));
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Returns a tainted String if the {@link StringBuffer} is previously
     * tainted.
     * 
     * @param stringBuffer target StringBuffer object which might have tainted
     *        parts.
     * @return resulting String, tainted if the {@link StringBuffer} is
     *         tainted.
     */
    public static String toString(StringBuffer stringBuffer) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(stringBuffer);

        // The returned String carries the buffer's ranges when the buffer is tainted.
        return InternalMethods.toStringTainted(stringBuffer, taintedObjects);
    }

    /**
     * Debug version of {@link StringBuffer#toString()}.
     * 
     * @param stringBuffer
     *            target StringBuffer object which might have tainted parts.
     * @return resulting String, tainted if the {@link StringBuffer} is
     *         tainted.
     */
    public static String trackToString(StringBuffer stringBuffer) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(stringBuffer);

        // The tainted String is passed through DataFlowUtil.debugEscapedFunction before it is
        // returned.
        return DataFlowUtil.debugEscapedFunction(InternalMethods.toStringTainted(stringBuffer, taintedObjects));
    }

    /**
     * Combines the functionality of {@link StringBuffer#toString()} and
     * {@link StringBuffer#append(String)} in a single method.
     * 
     * @param thisStringBuffer
     *            target {@link StringBuffer} where the String is appended.
     * @param str the String to be appended to the {@link StringBuffer}.
     * @return resulting String, tainted if the {@link StringBuffer} is
     *         tainted.
     */
    public static String appendToString(StringBuffer thisStringBuffer, String str) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

        // appendObjectTainted does not check for a null registry, so this guard must stay in front
        // of it. appendTainted would tolerate null.
        if (taintedObjects != null) {
            return InternalMethods.toStringTainted(InternalMethods.appendTainted(thisStringBuffer, str, taintedObjects),
                    taintedObjects);
        }

        return thisStringBuffer.append(str).toString();
    }

    /**
     * Combines the functionality of {@link StringBuffer#toString()} and
     * {@link StringBuffer#append(Object)} in a single method.
     * 
     * @param thisStringBuffer target {@link StringBuffer} where the object is
     *        appended.
     * @param obj the object to be appended to the {@link StringBuffer}.
     * @return resulting String, tainted if the {@link StringBuffer} is
     *         tainted.
     */
    public static String appendToString(StringBuffer thisStringBuffer, Object obj) {

        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

        // Same guard: appendObjectTainted dereferences taintedObjects directly.
        if (taintedObjects != null) {
            return InternalMethods.toStringTainted(
                    InternalMethods.appendObjectTainted(thisStringBuffer, obj, taintedObjects), taintedObjects);
        }

        return thisStringBuffer.append(obj).toString();
    }

    /**
     * Handler method for {@link StringBuffer#delete(int, int)}.
     * 
     * @param thisStringBuffer String which will be modified.
     * @param start start index to begin deletion.
     * @param end index to end deletion.
     * @return modified StringBuffer.
     */
    public static StringBuffer delete(StringBuffer thisStringBuffer, int start, int end) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

        StringBuffer result = null;

        try {
            // An index error aborts before any range update.
            result = thisStringBuffer.delete(start, end);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }

        // Ranges are adjusted after the delete. result is the receiver itself, which
        // StringBuffer.delete returns.
        Range[] ranges = removeRanges(taintedObjects, thisStringBuffer, start, end);
        return taintIfTainted(taintedObjects, result, thisStringBuffer, false, ranges);
    }

    /**
     * Handler method for {@link StringBuffer#deleteCharAt(int)}.
     * 
     * @param thisStringBuffer String which will be modified.
     * @param index index to extract character from.
     * @return modified StringBuffer.
     */
    public static StringBuffer deleteCharAt(StringBuffer thisStringBuffer, int index) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

        StringBuffer result = null;

        try {
            result = thisStringBuffer.deleteCharAt(index);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }

        // Removing one char is the same as deleting the span from index to index + 1.
        Range[] ranges = removeRanges(taintedObjects, thisStringBuffer, index, index + 1);
        return taintIfTainted(taintedObjects, result, thisStringBuffer, false, ranges);
    }

    /**
     * Return a {@link CharSequence} representing a subsequence of the {@link StringBuffer}
     * object.
     * @param start begin index of subsequence
     * @param end end index of subsequence
     * @return A (possibly tainted) subsequence of the {@link StringBuffer}.
     */
    public static CharSequence subSequence(StringBuffer thisStringBuffer, int start, int end) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);
        try {

            // Bad bounds throw here and are rethrown without this layer's frames.
            CharSequence result = thisStringBuffer.subSequence(start, end);
            Range[] ranges = getRangesWithin(taintedObjects, thisStringBuffer, start, end);

            return taintIfTainted(taintedObjects, result, thisStringBuffer, false, ranges);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Set the length of the {@link StringBuffer}, truncating any ranges outside of the
     * given length if the {@link StringBuffer} is tainted
     * @param thisStringBuffer {@link StringBuffer} to modify
     * @param length new length for buffer
     */
    public static void setLength(StringBuffer thisStringBuffer, final int length) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStringBuffer);

        // The length changes first; the taint is then cut to the new length so no range points
        // past the end.
        thisStringBuffer.setLength(length);
        setLength(length, thisStringBuffer, taintedObjects);
    }

    static class InternalMethods {
        static StringBuffer appendTainted(StringBuffer thisStringBuffer, String str, TaintedObjects taintedObjects) {
            // A null registry is accepted here and gives a plain append.
            TaintedObject taintedArgument = (taintedObjects == null) ? null : taintedObjects.get(str);

            if (taintedArgument != null) {
                int offset = thisStringBuffer.length();
                Range[] ranges = new Range[] { new SubRange(0, String.valueOf(str).length(), offset) };

                return taintFromTaintedObject(taintedObjects, thisStringBuffer.append(str), taintedArgument, ranges);
            }

            return thisStringBuffer.append(str);
        }

        static StringBuffer appendObjectTainted(StringBuffer thisStringBuffer, Object obj, TaintedObjects taintedObjects) {
            // A repeat of the Character check, because the appendToString handlers call in here
            // directly.
            if (obj instanceof Character) {
                return thisStringBuffer.append(obj);
            }

            // Callers must pass a non-null registry; it is dereferenced here without a check.
            TaintedObject taintedArgument = taintedObjects.get(obj);

            String str = String.valueOf(obj);

            // If the object is not tracked, its String form is checked instead, for example a
            // toString that returns a tainted String. For a String argument valueOf returns the
            // same instance, so the identity test skips a second lookup.
            if ((taintedArgument == null) && (str != obj)) {
                taintedArgument = taintedObjects.get(str);
            }

            if (taintedArgument != null) {
                int offset = thisStringBuffer.length();
                Range[] ranges = new Range[] { new SubRange(0, str.length(), offset) };

                // The already-converted str is appended rather than obj, so the text matches the
                // range length just computed.
                return taintFromTaintedObject(taintedObjects, thisStringBuffer.append(str), taintedArgument, ranges);
            }

            return thisStringBuffer.append(obj);
        }

        static String toStringTainted(StringBuffer thisStringBuffer, TaintedObjects taintedObjects) {
            TaintedObject taintedThis = (taintedObjects == null) ? null : taintedObjects.get(thisStringBuffer);

            if (taintedThis != null) {
                // The whole buffer, from 0 to its length, is copied onto the new String.
                Range[] ranges = new Range[] { new SubRange(0, thisStringBuffer.length(), 0) };

                return taintFromTaintedObject(taintedObjects, thisStringBuffer.toString(), taintedThis, ranges);
            }

            return thisStringBuffer.toString();
        }
    }

}
