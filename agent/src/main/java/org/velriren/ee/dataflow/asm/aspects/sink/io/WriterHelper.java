/*
 * Decides whether text written to a writer must be reported as XSS, and applies remediation
 * replacements. requiresXssEscaping reports data that is tainted, lacks the XSS secure mark and
 * goes to an escapable writer. processOutput and doProcess wrap that check and turn a
 * RemediationException into the value to write. A per-thread last-checked object stops the same
 * object from being checked twice in a row on one thread.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;

import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.RemediationException;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

class WriterHelper {

    /**
     * Last checked object written
     */
    private static final ThreadLocal<Object> lastChecked = new ThreadLocal<Object>();
    /**
     * Sentinel returned by processOutput when nothing was reported; WriterAspect compares it by
     * reference.
     */
    static final String NO_PROCESS = "No_PrOcEsS";

    static boolean requiresXssEscaping(Writer writer, Object data) {
        // This is an identity check, so two checks of the same object in a row on a thread report
        // it once. The second check returns false. lastChecked is updated even when no store
        // exists.
        if (data != lastChecked.get()) {
            lastChecked.set(data);
            TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
            if (taintedObjects != null) {
                TaintedObject custom = taintedObjects.get(data);
                //tainted and not marked as XSS safe
                if (custom != null && !custom.getSecureMarks().contains(SecureMark.XSS)) {
                    //only report for writers that may be escaped
                    if (writer == null || isEscapableWriter(writer)) {
                        DataFlowTools.sampleCallback(VulnerabilityType.XSS, custom);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * There are four outcomes. A report gives arg2, no report gives NO_PROCESS, and remediation on
     * a full write gives the replacement. Remediation on a partial write gives arg2 plus a
     * warning, since the offsets refer to it.
     */
    protected static String processOutput(Writer arg1, String arg2, boolean fullWriteOperation) {
        String escaped;
        try {
            if (requiresXssEscaping(arg1, arg2)) {
                escaped = arg2;
            } else {
                escaped = NO_PROCESS;
            }
        } catch (RemediationException re) {
            if (fullWriteOperation) {
                escaped = re.getToReturn();
            } else {
                escaped = arg2;//no escaping performed in case of partial write
                JspWriterAspect.warnPartialWriteEscaping(escaped);
            }
        }
        return escaped;
    }

    /**
     * The replacement is cast to T unchecked, so it is assumed to have data's type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T doProcess(Writer instance, T data) {
        try {
            requiresXssEscaping(instance, data);
            return data;
        } catch (RemediationException re) {
            return (T) re.getToReturn();
        }
    }

    /**
     * Superclasses are matched by name, from the one above the runtime class up to but not
     * including Object, so no JSP class needs to be loadable. A FileWriter is excluded even when
     * wrapped in BufferedWriters.
     */
    private static boolean isEscapableWriter(Writer instance) {
        //exclude BodyContent
        Class<?> current = instance.getClass().getSuperclass();
        while (!(current == Object.class)) {
            if (current.getName().equals("javax.servlet.jsp.tagext.BodyContent")) {
                return false;
            }
            current = current.getSuperclass();
        }
        //exclude FileWriter (and its subclasses)
        Writer unwrappedWriter = unwrapBufferedWriter(instance);
        if (unwrappedWriter instanceof FileWriter) {
            return false;
        } else {
            return true;
        }
    }

    private static Writer unwrapBufferedWriter(Writer instance) {
        if (instance instanceof BufferedWriter) {
            try {
                // Reads BufferedWriter's private out field and recurses through nested
                // BufferedWriters. If reflection fails, e.g. access is denied, the writer comes
                // back as given and so counts as escapable.
                Field f = BufferedWriter.class.getDeclaredField("out");
                f.setAccessible(true);
                return unwrapBufferedWriter((Writer) f.get(instance));
            } catch (Exception e) {
                return instance;
            }
        } else {
            return instance;
        }
    }
}
