/*
 * Returns a new, empty HashMap on every get call, so each collection fills its own map; one shared
 * instance is reused.
 */
package lib.java8.util.stream;

import java.util.HashMap;

import lib.java8.util.function.Supplier;

final class HashMapSupplier implements Supplier {
    private static final HashMapSupplier instance = new HashMapSupplier();

    private HashMapSupplier() {}

    @Override
    public Object get() {
        return new HashMap<>();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
