/*
 * Runs the XSS check with no writer and returns toAdd unchanged.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

public class SafeWriterAspect {

    public static String append(String toAdd) {
        WriterHelper.doProcess(null, toAdd);
        return toAdd;
    }
}
