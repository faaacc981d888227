package org.velriren.ee.dataflow.asm.aspects.propagation;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.WorkingMode;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.api.SubRange;
import org.velriren.ee.dataflow.util.DataFlowUtil;

/**
 * Static handlers that stand in for String calls. Each returns the value the plain call would, and
 * records on the result which character ranges carry taint from which input.
 */
public class StringAspect extends CharSequenceTools {

    /**
     * Method that registers a constructor call to a {@link String} and
     * propagates the taint, when the passed argument is also a
     * {@link String}.
     * 
     * @param argString given String.
     * @param thisString resulting String.
     * @return resulting String.
     */
    public static String init(String argString, String thisString) {
        // The new String takes over the taint of the String it was built from.
        return propagateTaint(thisString, argString);
    }

    /**
     * Method that registers a constructor call to a {@link String} and
     * propagates the taint, when the passed argument is also a
     * {@link StringBuffer}.
     * 
     * @param stringBuffer given {@link StringBuffer}.
     * @param str resulting {@link String}.
     * @return resulting {@link String}.
     */
    public static String init(StringBuffer stringBuffer, String str) {
        return propagateTaint(str, stringBuffer);
    }

    /**
     * Method that registers a constructor call to a {@link String} and
     * propagates the taint, when the passed argument is also a
     * {@link StringBuilder}.
     * 
     * @param stringBuilder given {@link StringBuilder}.
     * @param str resulting {@link String}.
     * @return resulting {@link String}.
     */
    public static String init(StringBuilder stringBuilder, String str) {
        return propagateTaint(str, stringBuilder);
    }

    /**
     * Method that registers a constructor call to a {@link String} and
     * propagates the taint, when the passed argument is also tainted.
     *
     * @param bytes input array
     * @param string resulting {@link String}.
     * @return resulting {@link String}.
     */
    public static String init(byte[] bytes, String string) {
        // This overload takes no argument for the registry lookup, unlike the other handlers.
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            TaintedObject taintedArgument = taintedObjects.get(bytes);
            if (taintedArgument != null) {
                // Bytes and chars do not line up one to one, so the whole decoded string is
                // marked. For example, 6 bytes decoding to 2 chars give SubRange(0, 2, 0).
                Range[] ranges = new Range[] { new SubRange(0, string.length(), 0) };

                taintedObjects.taintIfInputIsTainted(taintedArgument, string, false, ranges);
            }
        }

        return string;
    }

    /**
     * Method that registers a constructor call to a {@link String} and
     * propagates the taint, when the passed argument is also tainted.
     *
     * @param bytes input array
     * @param charsetName charset used to decode bytes
     * @return resulting {@link String}.
     * @throws UnsupportedEncodingException if the charset is not supported
     */
    public static String initWithCharset(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
        try {
            // This handler decodes the bytes itself; the result is not handed in.
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(bytes);

            String string = new String(bytes, charsetName);
            if (taintedObjects != null) {
                TaintedObject taintedArgument = taintedObjects.get(bytes);
                if (taintedArgument != null) {
                    Range[] ranges = new Range[] { new SubRange(0, string.length(), 0) };

                    taintedObjects.taintIfInputIsTainted(taintedArgument, string, false, ranges);
                }
            }

            return string;
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is rethrown with this layer's frames removed from the stack
            // trace.
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Method that replaces the call to a concatenation of {@link String}
     * objects and copies the taint over from the argument objects.
     * 
     * @param thisStr String over which the concatenation is applied.
     * @param str argument String.
     * @return concatenated String.
     */
    public static String concat(String thisStr, String str) {
        // The concatenation is always computed, whether or not a registry is present.
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
        String concat = thisStr.concat(str);
        if (taintedObjects != null) {
            // Check if a parameter is tainted and copy over to the result
            // string.
            TaintedObject taintedThis = taintedObjects.get(thisStr);
            if (taintedThis != null) {
                // The left operand keeps its own positions, from 0 to thisStr.length().
                Range[] ranges = new Range[] { new SubRange(0, thisStr.length(), 0) };

                taintFromTaintedObject(taintedObjects, concat, taintedThis, ranges);
            }
            TaintedObject taintedArg = taintedObjects.get(str);
            if (taintedArg != null) {
                // The argument's range is shifted by the left length. For example,
                // "ab".concat("xyz") gives SubRange(0, 3, 2), covering result chars 2 to 4. Both
                // operands can mark the same result.
                Range[] ranges = new Range[] { new SubRange(0, str.length(), thisStr.length()) };

                taintFromTaintedObject(taintedObjects, concat, taintedArg, ranges);
            }
        }

        return concat;
    }

    /**
     * Handler for calls to {@link String#concat(String)} where the parameter is
     * assumed not to be tainted.
     * 
     * @param thisStr taintable {@link String} on which the concat is applied.
     * @param str argument to be concatenated and assumed not to be tainted.
     * @return resulting concatenation.
     */
    public static String concat1(String thisStr, String str) {
        // Only the receiver is looked up. Any taint on str is dropped, so this is only correct
        // where the argument cannot be tainted.
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
        String concat = thisStr.concat(str);
        if (taintedObjects != null) {
            // Check if the left String is tainted and copy over to the result
            // string.
            TaintedObject taintedThis = taintedObjects.get(thisStr);
            if (taintedThis != null) {
                Range[] ranges = new Range[] { new SubRange(0, thisStr.length(), 0) };

                taintFromTaintedObject(taintedObjects, concat, taintedThis, ranges);
            }
        }

        return concat;
    }

    /**
     * Handler method to capture any format calls. A tainted format string is
     * reported as a format string vulnerability.
     * 
     * @param format format string.
     * @param args arguments that are incorporated into the format result
     * @return formatted String.
     * @see String#format(String, Object...)
     */
    public static String format(String format, Object... args) {
        // The lookup is keyed on the format string alone. Without a registry, no report is made
        // and no taint is copied from the args.
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(format);
        if (taintedObjects != null) {
            // The report is made before formatting, so it still happens if String.format then
            // throws on a bad pattern.
            if (taintedObjects.contains(format)) {
                // We report the user controlled input
                sampleCallback(VulnerabilityType.FORMAT_STRING, format);
            }

            String result = String.format(format, args);

            // taintFromObjects receives the format string and all the args together, so taint from
            // either can reach the result.
            return taintFromObjects(taintedObjects, result, format, args);
        }

        return String.format(format, args);
    }

    /**
     * Handler method to capture any format calls. A tainted format string is
     * reported as a format string vulnerability.
     * 
     * @param locale locale of the format.
     * @param format format string.
     * @param args arguments that are incorporated into the format result.
     * @return formatted String.
     * @see String#format(Locale, String, Object...)
     */
    public static String format(Locale locale, String format, Object... args) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(format);
        if (taintedObjects != null) {
            if (taintedObjects.contains(format)) {
                // We report the user controlled input
                sampleCallback(VulnerabilityType.FORMAT_STRING, format);
            }

            String result = String.format(locale, format, args);

            return taintFromObjects(taintedObjects, result, format, args);
        }

        return String.format(locale, format, args);
    }

    /**
     * Handler for calls to {@link String#replace(char, char)}.
     * 
     * @param thisStr {@link String} object the replace is applied on.
     * @param oldChar character to be replaced.
     * @param newChar character to replaced with.
     * @return new String with replacements.
     */
    public static String replace(String thisStr, char oldChar, char newChar) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
        if (taintedObjects != null) {
            // check if present string is tainted:
            TaintedObject taintedThis = taintedObjects.get(thisStr);

            // Only a tainted receiver matters here. A replacement char is a primitive and carries
            // no taint, hence the null passed below.
            if (taintedThis != null) {
                // The chars are passed as one-character strings so the CharSequence helper can be
                // shared.
                String target = Character.toString(oldChar);
                String replacement = Character.toString(newChar);

                return StringHelper.replaceTainted(taintedObjects, taintedThis, null, thisStr, target, replacement);
            }
        }

        return thisStr.replace(oldChar, newChar);
    }

    /**
     * Handler for calls to {@link String#replace(CharSequence, CharSequence)}.
     * 
     * @param thisStr {@link String} object the replace is applied on.
     * @param oldChar sequence to be replaced.
     * @param newChar sequence to replaced with.
     * @return new String with replacements.
     */
    public static String replace(String thisStr, CharSequence oldChar, CharSequence newChar) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
        if (taintedObjects != null) {
            // check if present string is tainted:
            TaintedObject taintedThis = taintedObjects.get(thisStr);
            // Only the receiver and the replacement are looked up. Taint on the searched-for text
            // is not considered, because matched text is removed.
            TaintedObject taintedAdd = taintedObjects.get(newChar);
            if (taintedThis != null || taintedAdd != null) {

                return StringHelper.replaceTainted(taintedObjects, taintedThis, taintedAdd, thisStr, oldChar, newChar);
            }
        }

        return thisStr.replace(oldChar, newChar);
    }

    /**
     * Handler for calls to {@link String#replaceAll(String, String)}.
     * 
     * @param thisStr {@link String} object the replace is applied on.
     * @param target target regular expression.
     * @param replacement replacement text.
     * @return new String with replacements.
     */
    public static String replaceAll(String thisStr, String target, String replacement) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
        if (taintedObjects != null) {
            // check if present string is tainted:
            TaintedObject taintedThis = taintedObjects.get(thisStr);
            TaintedObject taintedAdd = taintedObjects.get(replacement);
            if (taintedThis != null || taintedAdd != null) {

                // The pattern is compiled only on the tainted path. An invalid regex therefore
                // throws from here, not from String.replaceAll.
                Pattern p = Pattern.compile(target);

                // Integer.MAX_VALUE as the limit means every match is replaced.
                return StringHelper.replaceWithPattern(taintedObjects, taintedThis, taintedAdd, thisStr, p, replacement,
                        Integer.MAX_VALUE);
            }
        }

        return thisStr.replaceAll(target, replacement);
    }

    /**
     * Handler for calls to {@link String#replaceFirst(String, String)}.
     * 
     * @param thisStr {@link String} object the replace is applied on.
     * @param target target regular expression.
     * @param replacement replacement text.
     * @return new String with replacements.
     */
    public static String replaceFirst(String thisStr, String target, String replacement) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
        if (taintedObjects != null) {
            // check if present string is tainted:
            TaintedObject taintedThis = taintedObjects.get(thisStr);
            TaintedObject taintedAdd = taintedObjects.get(replacement);
            if (taintedThis != null || taintedAdd != null) {

                Pattern p = Pattern.compile(target);

                // A limit of 1 gives replaceFirst semantics.
                return StringHelper.replaceWithPattern(taintedObjects, taintedThis, taintedAdd, thisStr, p,
                        replacement, 1);
            }
        }

        return thisStr.replaceFirst(target, replacement);
    }

    /**
     * Handler for calls to {@link String#subSequence(int, int)}.
     *
     * @param thisStr {@link String} object that calls {@link String#subSequence(int, int)}
     * @param start The begin index, inclusive.
     * @param end The end index, exclusive.
     * @return Returns the specified subsequence.
     */
    public static CharSequence subSequence(String thisStr, int start, int end) {
        try {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
            // Bad indices throw here, before any range work. The exception is rethrown below
            // without this layer's frames.
            CharSequence substring = thisStr.subSequence(start, end);

            Range[] ranges = getRangesWithin(taintedObjects, thisStr, start, end);
            return taintIfTainted(taintedObjects, substring, thisStr, false, ranges);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Handler for {@link String#substring(int)}.
     * 
     * @param thisStr {@link String}.
     * @param beginIndex begin index.
     * @return substring.
     */
    public static String substring(String thisStr, int beginIndex) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);

        try {
            String substring = thisStr.substring(beginIndex);
            // The end defaults to the full length, mirroring substring(int).
            Range[] ranges = getRangesWithin(taintedObjects, thisStr, beginIndex, thisStr.length());
            return taintIfTainted(taintedObjects, substring, thisStr, false, ranges);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Handler for {@link String#substring(int, int)}.
     * 
     * @param thisStr {@link String}.
     * @param beginIndex begin index.
     * @param endIndex end index.
     * @return substring.
     */
    public static String substring(String thisStr, int beginIndex, int endIndex) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);

        try {
            String substring = thisStr.substring(beginIndex, endIndex);

            Range[] ranges = getRangesWithin(taintedObjects, thisStr, beginIndex, endIndex);
            return taintIfTainted(taintedObjects, substring, thisStr, false, ranges);
        } catch (StringIndexOutOfBoundsException e) {
            throw DataFlowUtil.removeHdivTracesFromStack(e);
        }
    }

    /**
     * Handler for {@link String#toLowerCase()}.
     * 
     * @param thisStr {@link String}.
     * @return lower case string.
     */
    public static String toLowerCase(String thisStr) {
        if (thisStr != null) {
            String result = thisStr.toLowerCase();
            // toLowerCase returns the same instance when nothing changes. That object already
            // holds its own taint, so propagation is only needed for a new String.
            if (result != thisStr) {
                return propagateTaint(result, thisStr);
            }
            return result;
        }
        // A null receiver is handed to DataFlowUtil.throwNull rather than dereferenced; the cast
        // only satisfies the return type.
        return (String) DataFlowUtil.throwNull();
    }

    /**
     * Handler for {@link String#toLowerCase(Locale)}.
     * 
     * @param thisStr {@link String}.
     * @param locale specified {@link Locale}.
     * @return lower case string.
     */
    public static String toLowerCase(String thisStr, Locale locale) {
        if (thisStr != null) {
            String result = thisStr.toLowerCase(locale);
            // Same identity check as toLowerCase: an unchanged result is the receiver itself.
            if (result != thisStr) {
                return propagateTaint(result, thisStr);
            }
            return result;
        }
        return (String) DataFlowUtil.throwNull();
    }

    /**
     * Handler for {@link String#toUpperCase()}.
     * 
     * @param thisStr {@link String}.
     * @return upper case string.
     */
    public static String toUpperCase(String thisStr) {
        if (thisStr != null) {
            String result = thisStr.toUpperCase();
            // Same identity check: propagate only when a new String was produced.
            if (result != thisStr) {
                return propagateTaint(result, thisStr);
            }
            return result;
        }
        return (String) DataFlowUtil.throwNull();
    }

    /**
     * Handler for {@link String#toUpperCase(Locale)}.
     * 
     * @param thisStr {@link String}.
     * @param locale given {@link Locale}.
     * @return upper case string.
     */
    public static String toUpperCase(String thisStr, Locale locale) {
        if (thisStr != null) {
            String result = thisStr.toUpperCase(locale);
            // Same identity check: propagate only when a new String was produced.
            if (result != thisStr) {
                return propagateTaint(result, thisStr);
            }
            return result;
        }
        return (String) DataFlowUtil.throwNull();
    }

    /**
     * Handler for {@link String#trim()}.
     * 
     * @param thisStr {@link String}.
     * @return trimmed string.
     */
    public static String trim(String thisStr) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
        if (taintedObjects != null) {
            // check if present string is tainted:
            if (taintedObjects.get(thisStr) != null) {
                // This repeats String.trim's rule (chars up to ' ' are stripped) so the bounds can
                // go through the range-aware substring handler. It must keep matching String.trim.
                char[] val = thisStr.toCharArray();
                int len = val.length;
                int st = 0;
                while ((st < len) && (val[st] <= ' ')) {
                    st++;
                }
                // For example, "  ab " gives st = 2 and len = 4, which yields substring(2, 4) =
                // "ab".
                while ((st < len) && (val[len - 1] <= ' ')) {
                    len--;
                }
                // Nothing trimmed returns the receiver itself, as String.trim does.
                return ((st > 0) || (len < val.length)) ? substring(thisStr, st, len) : thisStr;
            }
        }

        // An untainted receiver, or no registry, takes the plain String.trim path.
        return thisStr.trim();
    }

    /**
     * Handler for {@link String#split(String)}.
     * 
     * @param thisStr {@link String}.
     * @param regex regular expression.
     * @return splitted {@link String}.
     */
    public static String[] split(String thisStr, String regex) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
        // The split always runs first, so a bad regex throws before any taint work.
        String[] result = thisStr.split(regex);

        if (taintedObjects != null) {
            // Every element is tainted from the whole receiver. Per-element positions are not
            // computed here, and taint on the regex is ignored.
            taintedObjects.taintArrayIfInputIsTainted(result, thisStr);
        }
        return result;
    }

    /**
     * Handler for {@link String#split(String, int)}.
     * 
     * @param thisStr {@link String}.
     * @param regex regular expression.
     * @param limit given limit.
     * @return splitted {@link String}.
     */
    public static String[] split(String thisStr, String regex, int limit) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(thisStr);
        String[] result = thisStr.split(regex, limit);

        if (taintedObjects != null) {
            taintedObjects.taintArrayIfInputIsTainted(result, thisStr);
        }
        return result;
    }

    /**
     * Handler for {@link String#toCharArray()}.
     * 
     * @param s String parameter that is tainted and will be transferred to the
     *        character array.
     * @return character array with the same taint as the given param String.
     */
    public static char[] toCharArray(String s) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(s);
        char[] toCharArray = s.toCharArray();

        if (taintedObjects != null) {
            TaintedObject taintedArgument = taintedObjects.get(s);

            if (taintedArgument != null) {
                // The array gets one range over all s.length() chars, since array index equals
                // string index.
                Range[] ranges = new Range[] { new SubRange(0, s.length(), 0) };
                taintedObjects.taintIfInputIsTainted(taintedArgument, toCharArray, false, ranges);
            }
        }

        return addIfHardCoded(toCharArray, s);
    }

    /**
     * Handler for {@link String#getBytes()} and other getBytes() methods
     *
     * @param s String that is tainted and will be transferred to the byte array.
     * @return get bytes from string
     */
    public static byte[] getBytes(String s, int encoding) {
        // The bytes are produced before the mode is chosen, so getBytes exceptions come first.
        // encoding is an ordinal of GetBytes.
        return InternalMethods.GetBytes.getMode(encoding).apply(s.getBytes(), s);
    }

    /**
     * Handler for {@link String#getBytes()} and other getBytes() methods
     *
     * @param s String that is tainted and will be transferred to the byte array.
     * @return get bytes from string
     */
    public static byte[] getBytes(String s, String charset, int encoding) throws UnsupportedEncodingException {
        // An unsupported charset throws from s.getBytes before any taint handling, and is not
        // caught here.
        return InternalMethods.GetBytes.getMode(encoding).apply(s.getBytes(charset), s);
    }

    /**
     * Handler for {@link String#getBytes()} and other getBytes() methods
     *
     * @param s String that is tainted and will be transferred to the byte array.
     * @return get bytes from string
     */
    public static byte[] getBytes(String s, Charset charset, int encoding) {
        return InternalMethods.GetBytes.getMode(encoding).apply(s.getBytes(charset), s);
    }

    public static class InternalMethods {
        static byte[] taintBytes(byte[] bytes, String s, int encoding) {
            // The range spans the byte count, not the string length, because the two can differ.
            return DataFlowTools.taintWith(bytes, s, new Range[]{new SubRange(0, bytes.length, 0)});
        }

        /**
         * getMode(int) indexes by ordinal. Reordering these constants changes what each encoding
         * value means: 0 TAINT_TRACKING, 1 HARD_CODED, 2 BOTH, 3 NONE.
         */
        public enum GetBytes {
            TAINT_TRACKING {
                @Override
                protected byte[] apply(byte[] bytes, String s) {
                    // The whole byte array is marked from s, from 0 to bytes.length.
                    return DataFlowTools.taintWith(bytes, s, new Range[]{new SubRange(0, bytes.length, 0)});
                }
            },
            HARD_CODED {
                @Override
                protected byte[] apply(byte[] bytes, String s) {
                    return DataFlowTools.addIfHardCoded(bytes, s);
                }
            },
            BOTH {
                @Override
                protected byte[] apply(byte[] bytes, String s) {
                    // Tainting runs first, and the hard-coded check then sees the result of that
                    // step.
                    return HARD_CODED.apply(TAINT_TRACKING.apply(bytes, s), s);
                }
            },
            NONE {
                @Override
                protected byte[] apply(byte[] bytes, String s) {
                    return bytes;
                }
            };

            protected abstract byte[] apply(byte[] bytes, String s);

            public static GetBytes getMode(int mode) {
                // Values outside 0 to 3 throw ArrayIndexOutOfBoundsException.
                return GetBytes.values()[mode];
            }

            /**
             * Both flags give BOTH, hard-coded alone gives HARD_CODED, full detection alone gives
             * TAINT_TRACKING, and neither gives NONE. The ordinal of the result round-trips
             * through getMode(int).
             */
            public static GetBytes getMode(WorkingMode workingMode, boolean hardCodedEnabled) {
                boolean fullDetection = workingMode == WorkingMode.FULL_DETECTION;
                return fullDetection && hardCodedEnabled ? BOTH
                        : hardCodedEnabled ? HARD_CODED
                        : fullDetection ? TAINT_TRACKING
                        : NONE;
            }
        }
    }
}
