package org.velriren.ee.dataflow.asm.aspects.sink.io;

import org.velriren.ee.commons.agent.services.dataflow.SecureMark;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObject;
import org.velriren.ee.commons.agent.services.dataflow.TaintedObjects;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

/**
 * Reports tainted content written to a Wicket response that is not marked as XSS safe.
 *
 */
public class WicketResponseAspect {
    /**
     * The slash-separated JVM internal form of this class name, e.g.
     * org/velriren/ee/dataflow/asm/aspects/sink/io/WicketResponseAspect.
     */
    public static final String internalClassName = WicketResponseAspect.class.getName().replace(".", "/");

    /**
     * Only reports. The written value is always returned unchanged, and no RemediationException is
     * caught here.
     */
    public static CharSequence write(CharSequence write) {
        TaintedObjects taintedObjects = ContextHolder.getTaintedObjects();
        if (taintedObjects != null) {
            TaintedObject custom = taintedObjects.get(write);
            if (custom != null && !custom.getSecureMarks().contains(SecureMark.XSS)) {
                DataFlowTools.sampleCallback(VulnerabilityType.XSS, custom);
            }
        }
        return write;
    }
}
