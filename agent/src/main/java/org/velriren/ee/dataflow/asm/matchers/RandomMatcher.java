package org.velriren.ee.dataflow.asm.matchers;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.velriren.ee.dataflow.asm.aspects.sink.RandomAspect;

/**
 * Matches the value methods of java.util.Random (and ThreadLocalRandom), calling RandomAspect
 * with the generator inserted as first argument.
 */
public class RandomMatcher extends MethodMatcher {

    private static final String RANDOM_NAME = internalName(RandomAspect.class);
    private static final char[] RANDOM_DESC = classDescriptor(Random.class);

    /**
     * name + descriptor of every call that has an aspect method of the same name.
     */
    private static final Set<String> METHODS = new HashSet<String>();

    static {
        METHODS.add("nextInt()I");
        METHODS.add("nextInt(I)I");
        METHODS.add("nextLong()J");
        METHODS.add("nextDouble()D");
        METHODS.add("nextFloat()F");
        METHODS.add("nextGaussian()D");
        METHODS.add("nextBytes([B)V");
        METHODS.add("nextBoolean()Z");
    }

    public static boolean matches(MethodContext context, int opcode, String owner, String name, String desc, boolean isInterface) {
        // A ThreadLocalRandom receiver is a Random, so it fits the (Ljava/util/Random; prefix.
        if (METHODS.contains(name + desc)) {
            return matchDescriptor(context, RANDOM_NAME, name, owner, RANDOM_DESC, desc, isInterface);
        }
        return false;
    }
}
