/*
 * Converts a CharSequence to a String while keeping the sequence's taint.
 */
package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.dataflow.Range;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.dataflow.api.SubRange;

public class CharSequenceAspect extends CharSequenceTools {
    public static String toString(CharSequence obj) {
        // A String returns its own toString. Another sequence tracked in the registry for obj gets
        // a result tainted from its record, with one SubRange that starts at 0 and spans
        // obj.length(). An untracked sequence returns its plain toString.
        if (!(obj instanceof String)) {
            TaintedObjects objects = ContextHolder.getTaintedObjects(obj);
            TaintedObject wrapper = objects != null ? objects.get(obj) : null;
            if (wrapper != null) {
                return taintFromTaintedObject(objects, obj.toString(), wrapper, new Range[] {
                    new SubRange(0, obj.length(), 0)
                });
            }
        }
        return obj.toString();
    }
}
