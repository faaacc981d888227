/*
 * Intercepts Math.random and lets the weak-randomness callback substitute its own generator.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import java.util.Random;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class MathAspect {

    private static final Random generator = new Random();

    public static double random() {
        Random modifiedGenerator = DataFlowTools.sampleCallback(VulnerabilityType.WEAK_RANDOMNESS, generator);
        // This is an identity check. If the callback returns a different generator, its next
        // double is used; otherwise the call falls through to Math.random.
        if (modifiedGenerator != generator) {
            return modifiedGenerator.nextDouble();
        }
        return Math.random();
    }
}
