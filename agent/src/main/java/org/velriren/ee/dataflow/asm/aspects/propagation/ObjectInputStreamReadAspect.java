package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.LongExecDOSDetector;

/**
 * Advice run on entry to ObjectInputStream.readObject0: tells the long-execution guard (the one
 * AgentStarter hands to HashCodeAspect) about each object read.
 */
public class ObjectInputStreamReadAspect {

    /**
     * The only static void no-argument method here: CallbackAdviceAdapter finds the advice by its
     * parameter types alone.
     */
    public static void readObject() {
        final LongExecDOSDetector detector = HashCodeAspect.longExecDOSDetector;
        if (detector != null) {
            detector.readObject();
        }
    }
}
