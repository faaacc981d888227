/*
 * Builds the starting state through a Collectors helper; the double accumulator, merger and
 * finisher here cast that state to double[].
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class SummingDoubleSupplier implements Supplier {
    private static final SummingDoubleSupplier instance = new SummingDoubleSupplier();

    private SummingDoubleSupplier() {}

    @Override
    public Object get() {
        return Collectors._lambda$summingDouble$28();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
