/*
 * Shared Function that casts its argument to Object[] and returns Collectors._lambda$reducing$46
 * of it; lambdaFactory$ returns the same instance every time.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class Collectors$$Lambda$55 implements Function {
    private static final Collectors$$Lambda$55 instance;

    static {
        instance = new Collectors$$Lambda$55();
    }

    private Collectors$$Lambda$55() {
    }

    public Object apply(Object obj) {
        return Collectors._lambda$reducing$46((Object[]) obj);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
