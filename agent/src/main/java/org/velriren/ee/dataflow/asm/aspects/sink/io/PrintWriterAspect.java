/*
 * Carries taint from writes on a PrintWriter onto the PrintWriter object itself. When a
 * PrintWriter wraps a StringWriter, init records the pair and copies any taint the StringWriter
 * already has. Each write and append does the real operation first. If a tainted-object store
 * exists on the thread and the text is tainted, the PrintWriter is then tainted with one range
 * built from the call's arguments. Every such range has 0 as its third argument.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.api.SubRange;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * Integrate PrintWriter with StringWriter.
 *
 */
public class PrintWriterAspect extends DataFlowTools {

    /**
     * Wraps the single range in the array that taintIfInputIsTainted takes, tainting writtenString
     * from custom.
     */
    private static void taintWrittenRange(Object writtenString, TaintedObject<?> custom, TaintedObjects taintedObjects, Range prefix) {
        Range[] ranges = new Range[] { prefix };
        taintedObjects.taintIfInputIsTainted(custom, writtenString, false, ranges);
    }

    public static PrintWriter init(Writer out, PrintWriter instance) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null && out instanceof StringWriter) {
            taintedObjects.saveJoinPrintWriterStringWriter(instance, (StringWriter) out);
            TaintedObject custom = taintedObjects.get(out);
            if (custom != null) {
                // The range spans the StringWriter's current content, e.g. a buffer of 12 chars
                // gives SubRange(0, 12, 0).
                int buffLength = ((StringWriter) out).getBuffer().length();
                Range prefix = new SubRange(0, buffLength, 0);
                taintWrittenRange(instance, custom, taintedObjects, prefix);
            }
        }
        return instance;
    }

    public static void write(PrintWriter instance, String arg) {
        instance.write(arg);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            TaintedObject custom = taintedObjects.get(arg);
            if (custom != null) {
                // String.valueOf only yields the length here; a null arg has already failed inside
                // PrintWriter.write.
                Range prefix = new SubRange(0, String.valueOf(arg).length(), 0);
                taintWrittenRange(instance, custom, taintedObjects, prefix);
            }
        }
    }

    public static void write(PrintWriter instance, String arg1, int arg2, int arg3) {
        instance.write(arg1, arg2, arg3);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            TaintedObject custom = taintedObjects.get(arg1);
            if (custom != null) {
                // write takes an offset and a length, so the end is arg2 + arg3, e.g. write(s, 2,
                // 3) gives SubRange(2, 5, 0).
                Range prefix = new SubRange(arg2, arg2 + arg3, 0);
                taintWrittenRange(instance, custom, taintedObjects, prefix);
            }
        }
    }

    public static PrintWriter append(PrintWriter instance, CharSequence arg) {
        PrintWriter returnValue = instance.append(arg);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        // The instanceof test also rejects null, which PrintWriter appends as the text null, so no
        // taint lookup is done for it.
        if (taintedObjects != null && arg instanceof CharSequence) {
            TaintedObject custom = taintedObjects.get(arg);
            if (custom != null) {
                Range prefix = new SubRange(0, String.valueOf(arg).length(), 0);
                taintWrittenRange(instance, custom, taintedObjects, prefix);
            }
        }
        return returnValue;
    }

    public static PrintWriter append(PrintWriter instance, CharSequence arg1, int arg2, int arg3) {
        PrintWriter returnValue = instance.append(arg1, arg2, arg3);
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null && arg1 instanceof CharSequence) {
            TaintedObject custom = taintedObjects.get(arg1);
            if (custom != null) {
                // append takes start and end indexes, so they pass straight through, e.g.
                // append(s, 2, 5) gives SubRange(2, 5, 0), the same range as write(s, 2, 3).
                Range prefix = new SubRange(arg2, arg3, 0);
                taintWrittenRange(instance, custom, taintedObjects, prefix);
            }
        }
        return returnValue;
    }
}
