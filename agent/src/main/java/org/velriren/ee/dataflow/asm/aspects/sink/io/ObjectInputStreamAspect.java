/*
 * Wraps ObjectInputStream.readObject so deserialization runs between start and stop on a
 * LongExecDOSDetector tagged UNTRUSTED_DESERIALIZATION.
 */
package org.velriren.ee.dataflow.asm.aspects.sink.io;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.velriren.ee.commons.agent.services.LongExecDOSDetector;
import org.velriren.ee.commons.app.ServiceRegistryFactory;
import org.velriren.ee.commons.threat.VulnerabilityType;

/**
 * Aspect to detect untrusted object deserialization using java.io.ObjectInputStream
 *
 */
public class ObjectInputStreamAspect {

    /**
     * Looked up once at class initialization. It may be null, so each use is guarded, and reading
     * then happens untimed.
     */
    private static LongExecDOSDetector longExecDetector = ServiceRegistryFactory.get(LongExecDOSDetector.class);

    /**
     * Reads the object while the long execution detector measures the deserialization.
     */
    public static Object readObject(ObjectInputStream target) throws IOException, ClassNotFoundException {
        try {
            if (longExecDetector != null) {
                longExecDetector.start(VulnerabilityType.UNTRUSTED_DESERIALIZATION);
            }
            return target.readObject();
        } finally {
            if (longExecDetector != null) {
                longExecDetector.stop();
            }
        }
    }
}
