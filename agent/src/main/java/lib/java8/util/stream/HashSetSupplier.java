/*
 * Returns a new, empty HashSet on every get call, so each collection fills its own set; one shared
 * instance is reused.
 */
package lib.java8.util.stream;

import java.util.HashSet;

import lib.java8.util.function.Supplier;

final class HashSetSupplier implements Supplier {
    private static final HashSetSupplier instance = new HashSetSupplier();

    private HashSetSupplier() {}

    @Override
    public Object get() {
        return new HashSet<>();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
