/*
 * Builds the starting state through a Collectors helper; the int accumulator, merger and finisher
 * here all cast that state to long[].
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class AveragingIntSupplier implements Supplier {
    private static final AveragingIntSupplier instance = new AveragingIntSupplier();

    private AveragingIntSupplier() {}

    @Override
    public Object get() {
        return Collectors._lambda$averagingInt$32();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
