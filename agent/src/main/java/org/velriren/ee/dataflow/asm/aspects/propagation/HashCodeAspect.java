package org.velriren.ee.dataflow.asm.aspects.propagation;

import org.velriren.ee.commons.agent.services.LongExecDOSDetector;

/**
 * Advice run on entry to AbstractMap/AbstractSet.hashCode(): tells the long-execution guard about
 * each hash computation.
 */
public class HashCodeAspect {

    /**
     * Set by AgentStarter when the guard is registered; null otherwise, and then nothing is done.
     */
    public static LongExecDOSDetector longExecDOSDetector;

    /**
     * The only static void no-argument method here: CallbackAdviceAdapter finds the advice by its
     * parameter types alone.
     */
    public static void hash() {
        final LongExecDOSDetector detector = longExecDOSDetector;
        if (detector != null) {
            detector.hash();
        }
    }
}
