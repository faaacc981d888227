/*
 * Builds the starting state through a Collectors helper; the long accumulator, merger and finisher
 * here cast it to long[].
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class SummingLongSupplier implements Supplier {
    private static final SummingLongSupplier instance = new SummingLongSupplier();

    private SummingLongSupplier() {}

    @Override
    public Object get() {
        return Collectors._lambda$summingLong$24();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
