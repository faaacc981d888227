/*
 * Hands out a new, empty ArrayList on every get call, so each collection starts in its own
 * container; lambdaFactory$ always returns one shared instance.
 */
package lib.java8.util.stream;

import java.util.ArrayList;

import lib.java8.util.function.Supplier;

final class ArrayListSupplier implements Supplier {
    private static final ArrayListSupplier instance = new ArrayListSupplier();

    private ArrayListSupplier() {}

    @Override
    public Object get() {
        return new ArrayList<>();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
