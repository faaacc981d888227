/*
 * Combines two partial long[] states by passing both arrays to a Collectors helper and returning
 * its result; lambdaFactory$ always returns the same shared instance.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class AveragingLongMerger implements BinaryOperator {
    private static final AveragingLongMerger instance = new AveragingLongMerger();

    private AveragingLongMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$averagingLong$38((long[])left, (long[])right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
