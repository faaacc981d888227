/*
 * Builds the starting state through a Collectors helper; the int accumulator, merger and finisher
 * here cast it to int[].
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class SummingIntSupplier implements Supplier {
    private static final SummingIntSupplier instance = new SummingIntSupplier();

    private SummingIntSupplier() {}

    @Override
    public Object get() {
        return Collectors._lambda$summingInt$20();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
