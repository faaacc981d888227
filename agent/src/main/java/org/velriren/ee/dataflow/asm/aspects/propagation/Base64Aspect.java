/*
 * Carries taint from a byte array through Base64 coding; decodeBase64 reuses encodeBase64, so both
 * directions behave identically.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;

public class Base64Aspect extends DataFlowTools {
    public static byte[] decodeBase64(byte[] input, byte[] s) {
        return encodeBase64(input, s);
    }

    public static byte[] encodeBase64(byte[] input, byte[] s) {
        TaintedObjects objects = ContextHolder.getTaintedObjects();
        TaintedObject tObj = objects != null ? objects.get(input) : null;

        // With no registry or an untracked input, s is returned untouched. Otherwise all of s,
        // range 0 to s.length, is tainted from input.
        if (tObj != null) {
            objects.taintIfInputIsTainted(s, input, false, new Range(0, s.length));
        }
        return s;
    }
}
