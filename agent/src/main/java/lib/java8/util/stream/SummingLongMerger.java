/*
 * Combines two partial long[] states by passing both arrays to a Collectors helper and returning
 * its result; one shared instance serves all calls.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class SummingLongMerger implements BinaryOperator {
    private static final SummingLongMerger instance = new SummingLongMerger();

    private SummingLongMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$summingLong$26((long[])left, (long[])right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
