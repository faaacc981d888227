/*
 * Static counterparts of StringBuilder operations that take the builder as an explicit argument,
 * run the real operation, and then record which character ranges of the result came from tainted
 * inputs, in the TaintedObjects store that ContextHolder returns for that builder. Appends find
 * where the new text starts by reading the builder's length before appending. Inserts, replaces
 * and deletes hand range shifting to inherited CharSequenceTools helpers, while substring and
 * toString copy the ranges that fall in the returned span. The append, toString and appendToString
 * paths check for a missing store themselves and then do only the plain StringBuilder work; the
 * other operations pass the possibly null store on to the inherited helpers.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.api.SubRange;
import org.velriren.ee.dataflow.util.DataFlowUtil;

/**
 * Extends CharSequenceTools for the range helpers called unqualified below, such as
 * taintIfTainted, replaceRanges and removeRanges.
 */
public class StringBuilderAspect extends CharSequenceTools {

    /**
     * Constructor counterparts: the builder already built from input comes last, and the result of
     * the inherited propagateTaint for that builder and input is returned.
     */
    public static StringBuilder init(String input, StringBuilder instance){
        return propagateTaint(instance, input);
    }

    public static StringBuilder init(CharSequence input, StringBuilder instance){
        return propagateTaint(instance, input);

    }

    public static StringBuilder append(StringBuilder instance, String arg) {
        return InternalMethods.appendTainted(instance, arg, ContextHolder.getTaintedObjects(instance));
    }

    /**
     * Same scheme as appendTainted, but for any CharSequence: taint is looked up on the sequence
     * object itself. The length comes from String.valueOf(s), which matches the text StringBuilder
     * appends, including the four characters of "null".
     */
    public static StringBuilder append(StringBuilder instance, CharSequence s) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
        TaintedObject taintedContent = taintedObjects != null ? taintedObjects.get(s) : null;
        if (taintedContent != null) {
            // Read before the append because the append lengthens the builder; e.g. builder "ab"
            // plus tainted "xyz" gives SubRange(0, 3, 2).
            int starIndex = instance.length();
            return taintFromTaintedObject(taintedObjects, instance.append(s), taintedContent, new Range[]{new SubRange(
                                   0, String.valueOf(s).length(), starIndex)});
        }
        return instance.append(s);
    }

    /**
     * A StringBuffer argument resolves to this overload rather than the CharSequence one; the
     * handling is the same.
     */
    public static StringBuilder append(StringBuilder instance, StringBuffer s) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
        TaintedObject taintedContent = taintedObjects != null ? taintedObjects.get(s) : null;
        if (taintedContent != null) {
            int starIndex = instance.length();
            return taintFromTaintedObject(taintedObjects, instance.append(s), taintedContent, new Range[]{new SubRange(
                                   0, String.valueOf(s).length(), starIndex)});
        }
        return instance.append(s);
    }

    public static StringBuilder append(StringBuilder instance, CharSequence s, int start, int end) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
        TaintedObject taintedContent = taintedObjects != null ? taintedObjects.get(s) : null;
        // Here the two ints are positions in s, so the source span is start..end, e.g. builder
        // "ab" with append(s, 1, 3) gives SubRange(1, 3, 2). An empty span records nothing and
        // just appends.
        if (taintedContent != null && start != end) {
            int starIndex = instance.length();
            return taintFromTaintedObject(taintedObjects, instance.append(s, start, end), taintedContent, new Range[]{new SubRange(start, end, starIndex)});
        }
        return instance.append(s, start, end);
    }

    public static StringBuilder append(StringBuilder instance, char[] s, int start, int end) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
        TaintedObject taintedContent = taintedObjects != null ? taintedObjects.get(s) : null;
        // For char arrays the parameter named end is a length, as in StringBuilder.append(char[],
        // offset, len), so the span is start..start+end; e.g. start 2, end 3 covers array
        // positions 2 to 5. A zero length records nothing.
        if (taintedContent != null && end != 0) {
            int starIndex = instance.length();
            return taintFromTaintedObject(taintedObjects, instance.append(s, start, end), taintedContent, new Range[]{new SubRange(start, start + end, starIndex)});
        }
        return instance.append(s, start, end);
    }

    public static StringBuilder append(StringBuilder instance, Object s) {
        // Characters are appended directly with no taint tracking, as is any object when no store
        // exists; other objects go through appendObjectTainted.
        if (!(s instanceof Character)) {
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
            if(taintedObjects != null) {
                return InternalMethods.appendObjectTainted(instance, s, taintedObjects);
            }
        }
        return instance.append(s);
    }

    public static StringBuilder insert(StringBuilder instance, int index, String s) {
    	// Range bookkeeping goes to the inherited replaceRanges with the insertion index and
    	// inserted length; String.valueOf gives the same length insert writes, "null" included.
    	try{
	    	TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
	        // Java evaluates arguments left to right, so the insert has already happened when
	        // replaceRanges runs.
	        return taintIfTainted(taintedObjects, instance.insert(index, s), s, true,
	                              replaceRanges(taintedObjects, instance, s, index, String.valueOf(s).length()));
    	} catch(StringIndexOutOfBoundsException e){
    		// Out-of-range indexes still reach the caller as an exception: the one
    		// removeHdivTracesFromStack returns for e is thrown. The same pattern recurs in the
    		// other index-taking methods.
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    public static StringBuilder insert(StringBuilder instance, int index, Object s) {
    	try{
	    	TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
	        // Converted once so the inserted text and the length given to replaceRanges come from
	        // the same string; the taint lookup still uses the original object s.
	        String target = String.valueOf(s);
	        // Inserted before the range calculation, the same order the String overload gets from
	        // argument evaluation.
	        instance.insert(index, target);
	        return taintIfTainted(taintedObjects, instance, s, true,
	                              replaceRanges(taintedObjects, instance, s, index, target.length()));
    	} catch(StringIndexOutOfBoundsException e){
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    public static StringBuilder insert(StringBuilder instance, int index, CharSequence s) {
    	try{
	    	TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
	        return taintIfTainted(taintedObjects, instance.insert(index, s), s, true,
	                              replaceRanges(taintedObjects, instance, s, index, String.valueOf(s).length()));
    	} catch(StringIndexOutOfBoundsException e){
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    public static StringBuilder insert(StringBuilder instance, int index, char[] s) {
    	try{
	    	TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
	        instance.insert(index, s);
	        // Unlike the other inserts this one checks the store itself; taint comes from the
	        // array object's own entry, spread over s.length characters starting at index.
	        if (taintedObjects != null) {
	            taintedObjects.taintIfInputIsTainted(instance, s, true, replaceRangesWith(taintedObjects, instance,
	                                                 taintedObjects.get(s), index, s.length));
	        }
	        return instance;
    	} catch(StringIndexOutOfBoundsException e){
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    /**
     * Each primitive insert turns its value into text and reuses the String overload, so index
     * checks and range shifting follow one path; e.g. inserting 42 at 1 inserts the two characters
     * "42".
     */
    public static StringBuilder insert(StringBuilder instance, int dstOffset, int val) {
        return insert(instance, dstOffset, Integer.toString(val));
    }

    public static StringBuilder insert(StringBuilder instance, int dstOffset, long val) {
        return insert(instance, dstOffset, Long.toString(val));
    }

    public static StringBuilder insert(StringBuilder instance, int dstOffset, double val) {
        return insert(instance, dstOffset, Double.toString(val));
    }

    public static StringBuilder insert(StringBuilder instance, int dstOffset, float val) {
        return insert(instance, dstOffset, Float.toString(val));
    }

    public static StringBuilder insert(StringBuilder instance, int dstOffset, char val) {
        return insert(instance, dstOffset, Character.toString(val));
    }

    public static StringBuilder insert(StringBuilder instance, int dstOffset, boolean val) {
        return insert(instance, dstOffset, Boolean.toString(val));
    }

    public static StringBuilder replace(StringBuilder instance, int start, int end, String str) {
    	try{
	    	TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
	        // shiftRanges runs after the replace, given the replaced span start..end and the new
	        // text's length; e.g. replacing 2..5 with "xy" passes start 2, end 5 and length 2.
	        return taintIfTainted(taintedObjects, instance.replace(start, end, str), str, true,
	                              shiftRanges(taintedObjects, instance, str, start, end, String.valueOf(str).length()));
    	} catch(StringIndexOutOfBoundsException e){
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    public static StringBuilder delete(StringBuilder instance, int start, int end) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
    	try{
	        // The builder is both result and taint source here, and removeRanges is evaluated
	        // after delete, so it works on the already shortened builder with the removed span
	        // start..end.
	        return taintIfTainted(taintedObjects, instance.delete(start, end), instance, false,
	                              removeRanges(taintedObjects, instance, start, end));
    	} catch(StringIndexOutOfBoundsException e){
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    public static StringBuilder deleteCharAt(StringBuilder instance, int index) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
        try{
	        // A single-character delete expressed as the span index..index+1 for removeRanges.
	        return taintIfTainted(taintedObjects, instance.deleteCharAt(index), instance, false,
	                              removeRanges(taintedObjects, instance, index, index+1));
        } catch(StringIndexOutOfBoundsException e){
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    public static String substring(StringBuilder instance, int start, int end) {
    	TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
        try{
        	// getRangesWithin selects the builder's ranges inside start..end for the new String;
        	// the builder stays the taint source.
        	return taintIfTainted(taintedObjects, instance.substring(start, end), instance, false, getRangesWithin(taintedObjects, instance, start, end));
        } catch(StringIndexOutOfBoundsException e){
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    public static String toString(StringBuilder instance) {
        return InternalMethods.toStringTainted(instance, ContextHolder.getTaintedObjects(instance));
    }

    /**
     * Same as toString, with the tainted result then passed through
     * DataFlowUtil.debugEscapedFunction.
     */
    public static String trackToString(StringBuilder instance) {
        return DataFlowUtil.debugEscapedFunction(InternalMethods.toStringTainted(instance, ContextHolder.getTaintedObjects(instance)));
    }

    /**
     * Fuses an append and a toString into one call that fetches the store once; with no store it
     * is just the plain chain.
     */
    public static String appendToString(StringBuilder instance, String str) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
        if (taintedObjects != null) {
            return InternalMethods.toStringTainted(InternalMethods.appendTainted(instance, str, taintedObjects), taintedObjects);
        }
        return instance.append(str).toString();
    }

    public static String appendToString(StringBuilder instance, Object obj) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
        if (taintedObjects != null) {
            return InternalMethods.toStringTainted(InternalMethods.appendObjectTainted(instance, obj, taintedObjects), taintedObjects);
        }
        return instance.append(obj).toString();
    }

    public static CharSequence subSequence(StringBuilder instance, int start, int end) {
    	TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
    	try{
    		// The cast relies on StringBuilder.subSequence returning the String that substring
    		// produces.
    		return taintIfTainted(taintedObjects, (String) instance.subSequence(start, end), instance, false, getRangesWithin(taintedObjects, instance, start, end));
    	} catch(StringIndexOutOfBoundsException e){
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    public static String substring(StringBuilder instance, int start) {
    	TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
    	try{
    		// The one-argument form is handled as the span start..length().
    		return taintIfTainted(taintedObjects, instance.substring(start), instance, false, getRangesWithin(taintedObjects, instance, start, instance.length()));
    	} catch(StringIndexOutOfBoundsException e){
    		throw DataFlowUtil.removeHdivTracesFromStack(e);
    	}
    }

    public static void setLength(StringBuilder instance, int newLength) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects(instance);
    	// The builder is truncated or padded first; then the new length, builder and store go to
    	// the inherited setLength overload.
    	instance.setLength(newLength);
        setLength(newLength, instance, taintedObjects);
    }

    /**
     * Append and toString steps that take an already fetched store, shared by the public methods
     * above.
     */
    static class InternalMethods {

        static StringBuilder appendTainted(StringBuilder instance, String str, TaintedObjects taintedObjects) {
            TaintedObject taintedString = taintedObjects != null ? taintedObjects.get(str) : null;
            if (taintedString != null) {
                int starIndex = instance.length();
                return CharSequenceTools.taintFromTaintedObject(taintedObjects, instance.append(str), taintedString, new Range[]{new SubRange(0, String.valueOf(str).length(),
                                                                                                               starIndex)});
            }
            return instance.append(str);
        }

        static StringBuilder appendObjectTainted(StringBuilder instance, Object obj, TaintedObjects taintedObjects) {
            if (!(obj instanceof Character)) {
                TaintedObject taintedObject = taintedObjects.get(obj);
                String str = String.valueOf(obj);
                // Taint is looked up on the object first and, failing that, on its String form,
                // but only when String.valueOf produced a different object; a String argument
                // yields the same reference, so the second lookup is skipped. taintedObjects is
                // dereferenced, so callers pass a non-null store.
                if (taintedObject == null && str != obj) {
                    taintedObject = taintedObjects.get(str);
                }
                if (taintedObject != null) {
                    int starIndex = instance.length();
                    // The span covers all of str, the exact text appended in this branch.
                    return CharSequenceTools.taintFromTaintedObject(taintedObjects, instance.append(str), taintedObject, new Range[]{new SubRange(0,
                                                                                                               str.length(), starIndex)});
                }
            }
            return instance.append(obj);
        }

        static String toStringTainted(StringBuilder sb, TaintedObjects taintedObjects) {
            final TaintedObject taintedObject = taintedObjects != null ? taintedObjects.get(sb) : null;
            if (taintedObject != null) {
                // A builder with an entry passes it to the new String as SubRange(0, length, 0);
                // e.g. a length-7 builder gives SubRange(0, 7, 0).
                return CharSequenceTools.taintFromTaintedObject(taintedObjects, sb.toString(), taintedObject, new Range[]{new SubRange(0, sb.length(), 0)});
            }
            return sb.toString();
        }
    }

}
