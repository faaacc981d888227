/*
 * Returns a new, empty ConcurrentHashMap on every get call, so no two collections share a map;
 * lambdaFactory$ always returns one shared instance.
 */
package lib.java8.util.stream;

import java.util.concurrent.ConcurrentHashMap;

import lib.java8.util.function.Supplier;

final class ConcurrentHashMapSupplier implements Supplier {
    private static final ConcurrentHashMapSupplier instance = new ConcurrentHashMapSupplier();

    private ConcurrentHashMapSupplier() {}

    @Override
    public Object get() {
        return new ConcurrentHashMap<>();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
