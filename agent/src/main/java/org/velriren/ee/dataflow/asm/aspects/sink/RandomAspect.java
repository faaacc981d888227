/*
 * Intercepts the Random instance methods, which receive the target generator as their first
 * argument. Each method routes that generator through the weak-randomness callback and calls the
 * original method on whatever generator comes back, so the callback can substitute a different
 * one.
 */
package org.velriren.ee.dataflow.asm.aspects.sink;

import java.util.Random;

import org.velriren.ee.commons.threat.VulnerabilityType;
import org.velriren.ee.dataflow.asm.aspects.propagation.DataFlowTools;

public class RandomAspect  {

    public static int nextInt(Random random) {
        return sampleRandom(random).nextInt();
    }

    public static long nextLong(Random random) {
        return sampleRandom(random).nextLong();
    }

    public static double nextDouble(Random random) {
        return sampleRandom(random).nextDouble();
    }

    public static float nextFloat(Random random) {
        return sampleRandom(random).nextFloat();
    }

    public static double nextGaussian(Random random) {
        return sampleRandom(random).nextGaussian();
    }

    public static void nextBytes(Random random, byte[] bytes) {
        sampleRandom(random).nextBytes(bytes);
    }

    public static boolean nextBoolean(Random random) {
        return sampleRandom(random).nextBoolean();
    }

    public static int nextInt(Random random, int param) {
        return sampleRandom(random).nextInt(param);
    }

    /**
     * Runs on every draw, so each call of a wrapped method produces one sample. Unlike MathAspect,
     * there is no identity check, and the returned object is used directly.
     */
    private static Random sampleRandom(Random random) {
        return DataFlowTools.sampleCallback(VulnerabilityType.WEAK_RANDOMNESS, random);
    }

}
