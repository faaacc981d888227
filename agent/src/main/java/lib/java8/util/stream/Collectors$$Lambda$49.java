/*
 * Stateless Supplier whose get returns whatever Collectors._lambda$averagingDouble$40 produces;
 * one instance is made at class initialization and reused by every lambdaFactory$ call.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Supplier;

final class Collectors$$Lambda$49 implements Supplier {
    private static final Collectors$$Lambda$49 instance;

    static {
        instance = new Collectors$$Lambda$49();
    }

    private Collectors$$Lambda$49() {
    }

    public Object get() {
        return Collectors._lambda$averagingDouble$40();
    }

    public static Supplier lambdaFactory$() {
        return instance;
    }
}
