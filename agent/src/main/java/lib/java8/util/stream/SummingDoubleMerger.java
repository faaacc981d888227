/*
 * Combines two partial double[] states by passing both arrays to a Collectors helper and returning
 * its result; non-double[] arguments fail the cast.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class SummingDoubleMerger implements BinaryOperator {
    private static final SummingDoubleMerger instance = new SummingDoubleMerger();

    private SummingDoubleMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$summingDouble$30((double[])left, (double[])right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
