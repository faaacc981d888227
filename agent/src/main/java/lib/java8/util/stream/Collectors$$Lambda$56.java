/*
 * Supplier that captures one object and, on each get, returns Collectors._lambda$boxSupplier$47 of
 * it; each lambdaFactory$ call makes a new instance.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class Collectors$$Lambda$56 implements Supplier {
    private final Object arg$1;

    private Collectors$$Lambda$56(Object obj) {
        this.arg$1 = obj;
    }

    public Object get() {
        return Collectors._lambda$boxSupplier$47(this.arg$1);
    }

    public static Supplier lambdaFactory$(Object obj) {
        return new Collectors$$Lambda$56(obj);
    }
}
