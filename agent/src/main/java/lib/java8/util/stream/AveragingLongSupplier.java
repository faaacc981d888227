/*
 * Builds the starting state through a Collectors helper; the long accumulator and merger here cast
 * that state to long[].
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class AveragingLongSupplier implements Supplier {
    private static final AveragingLongSupplier instance = new AveragingLongSupplier();

    private AveragingLongSupplier() {}

    @Override
    public Object get() {
        return Collectors._lambda$averagingLong$36();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
