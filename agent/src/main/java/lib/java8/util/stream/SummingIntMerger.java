/*
 * Combines two partial int[] states by passing both arrays to a Collectors helper and returning
 * its result; one shared instance serves all calls.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class SummingIntMerger implements BinaryOperator {
    private static final SummingIntMerger instance = new SummingIntMerger();

    private SummingIntMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$summingInt$22((int[])left, (int[])right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
