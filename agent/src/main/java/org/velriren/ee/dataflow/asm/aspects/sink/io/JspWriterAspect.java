/*
 * Checks values a JSP writer is about to write for XSS through WriterHelper, and returns the value
 * that should be written. The check's boolean result is ignored. Data comes back unchanged unless
 * the check throws RemediationException, in which case its replacement value is returned.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.io.Writer;

import org.velriren.ee.commons.threat.RemediationException;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class JspWriterAspect extends DataFlowTools {

    public static String print(Writer instance, String data) {
        try {
            WriterHelper.requiresXssEscaping(instance, data);
            return data;
        } catch (RemediationException re) {
            return re.getToReturn();
        }
    }

    public static Object print(Writer instance, Object data) {
        try {
            WriterHelper.requiresXssEscaping(instance, data);
            return data;
        } catch (RemediationException re) {
            return re.getToReturn();
        }
    }

    public static String println(Writer instance, String data) {
        try {
            WriterHelper.requiresXssEscaping(instance, data);
            return data;
        } catch (RemediationException re) {
            return re.getToReturn();
        }
    }

    public static Object println(Writer instance, Object data) {
        try {
            WriterHelper.requiresXssEscaping(instance, data);
            return data;
        } catch (RemediationException re) {
            return re.getToReturn();
        }
    }

    public static String write(Writer instance, String data) {
        try {
            WriterHelper.requiresXssEscaping(instance, data);
            return data;
        } catch (RemediationException re) {
            return re.getToReturn();
        }
    }

    /**
     * With no writer here, the check runs with a null writer, which WriterHelper treats as
     * escapable. A replacement cannot be used because off and len refer to the original string, so
     * the original is returned and a warning is printed.
     */
    public static String write(String data, int off, int len) {
        String processed = WriterHelper.doProcess(null, data);
        if (processed != data) {
            warnPartialWriteEscaping(data);
        }
        return data;
    }

    /**
     * Prints the whole string to standard error; WriterHelper also uses it.
     */
    static void warnPartialWriteEscaping(String data) {
        System.err.println("Partial write escaping not supported for String:" + data);
    }
}
