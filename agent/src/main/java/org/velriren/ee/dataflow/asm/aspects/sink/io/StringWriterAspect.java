/*
 * Keeps a StringWriter's taint in step with its buffer. Writes and appends do the real operation
 * first. When a tainted-object store exists on the thread and the argument is tainted, they taint
 * the StringWriter with a range whose third argument is the buffer length just before the call.
 * toString and getBuffer pass the writer's taint to the String or StringBuffer they return, as a
 * range covering its whole length with 0 as the third argument.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.io.StringWriter;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.api.SubRange;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * Propagates taint through StringWriter writes and reads.
 *
 */
public class StringWriterAspect extends DataFlowTools {

    /**
     * Wraps the one range in the array taintIfInputIsTainted takes.
     */
    private static void taintWrittenRange(Object writtenString, TaintedObject<?> custom, TaintedObjects taintedObjects, Range source) {
        Range[] ranges = new Range[] { source };
        taintedObjects.taintIfInputIsTainted(custom, writtenString, false, ranges);
    }

    public static StringWriter append(StringWriter instance, CharSequence arg) {

        // Read before appending, so the new text's starting position in the buffer is known.
        int lengthBefore = instance.getBuffer().length();

        instance.append(arg);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        // instanceof also excludes null, which StringWriter appends as the text null.
        if (taintedObjects != null && arg instanceof CharSequence) {

            TaintedObject custom = taintedObjects.get(arg);

            if (custom != null) {
                // The added length is measured from the buffer rather than taken from arg. For
                // example, a 3-char buffer appended with xy gives SubRange(0, 2, 3).
                int lenghtAdded = instance.getBuffer().length() - lengthBefore;
                Range source = new SubRange(0, lenghtAdded, lengthBefore);

                taintWrittenRange(instance, custom, taintedObjects, source);
            }
        }
        return instance;
    }

    public static StringWriter append(StringWriter instance, CharSequence arg1, int arg2, int arg3) {

        int lengthBefore = instance.getBuffer().length();

        instance.append(arg1, arg2, arg3);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null && arg1 instanceof CharSequence) {

            TaintedObject custom = taintedObjects.get(arg1);

            if (custom != null) {
                // arg2 and arg3 are start and end indexes, e.g. append(s, 1, 4) on a 10-char
                // buffer gives SubRange(1, 4, 10).
                Range source = new SubRange(arg2, arg3, lengthBefore);

                taintWrittenRange(instance, custom, taintedObjects, source);
            }
        }
        return instance;
    }

    public static String toString(StringWriter instance) {
        String returnValue = instance.toString();
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            TaintedObject custom = taintedObjects.get(instance);
            if (custom != null) {
                Range prefix = new SubRange(0, returnValue.length(), 0);
                taintWrittenRange(returnValue, custom, taintedObjects, prefix);
            }
        }
        return returnValue;

    }

    public static StringBuffer getBuffer(StringWriter instance) {
        // StringWriter.getBuffer returns the writer's live buffer, so the taint lands on the same
        // object that later writes go into.
        StringBuffer returnValue = instance.getBuffer();
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            TaintedObject custom = taintedObjects.get(instance);
            if (custom != null) {
                Range prefix = new SubRange(0, returnValue.length(), 0);
                taintWrittenRange(returnValue, custom, taintedObjects, prefix);
            }
        }
        return returnValue;
    }

    public static void write(StringWriter instance, String arg) {
        int lengthBefore = instance.getBuffer().length();

        instance.write(arg);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            TaintedObject custom = taintedObjects.get(arg);
            if (custom != null) {
                Range source = new SubRange(0, instance.getBuffer().length() - lengthBefore, lengthBefore);
                taintWrittenRange(instance, custom, taintedObjects, source);
            }
        }
    }

    public static void write(StringWriter instance, String arg1, int arg2, int arg3) {
        int lengthBefore = instance.getBuffer().length();
        instance.write(arg1, arg2, arg3);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            TaintedObject custom = taintedObjects.get(arg1);
            if (custom != null) {
                // Here arg2 is an offset and arg3 a length, so the end is arg2 + arg3, e.g.
                // write(s, 2, 3) on a 7-char buffer gives SubRange(2, 5, 7).
                Range source = new SubRange(arg2, arg2 + arg3, lengthBefore);
                taintWrittenRange(instance, custom, taintedObjects, source);
            }
        }
    }
}
