/*
 * Combines two partial long[] states by passing both arrays to a Collectors helper and returning
 * its result; one shared instance serves every call.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class AveragingIntMerger implements BinaryOperator {
    private static final AveragingIntMerger instance = new AveragingIntMerger();

    private AveragingIntMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$averagingInt$34((long[])left, (long[])right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
