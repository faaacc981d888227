/*
 * Returns a new, empty StringBuilder on every get call, so each collection appends into its own
 * buffer; one shared instance is reused.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class StringBuilderSupplier implements Supplier {
    private static final StringBuilderSupplier instance = new StringBuilderSupplier();

    private StringBuilderSupplier() {}

    @Override
    public Object get() {
        return new StringBuilder();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
