/*
 * Shared Function that casts its argument to Object[] and returns Collectors._lambda$reducing$53
 * of it; the single instance is created in the static block.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class Collectors$$Lambda$63 implements Function {
    private static final Collectors$$Lambda$63 instance;

    static {
        instance = new Collectors$$Lambda$63();
    }

    private Collectors$$Lambda$63() {
    }

    public Object apply(Object obj) {
        return Collectors._lambda$reducing$53((Object[]) obj);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
