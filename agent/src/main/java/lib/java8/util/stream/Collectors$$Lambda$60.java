/*
 * Function that casts its input to _1OptionalBox and returns Collectors._lambda$reducing$50 of it;
 * lambdaFactory$ always returns the one instance made at class initialization.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class Collectors$$Lambda$60 implements Function {
    private static final Collectors$$Lambda$60 instance;

    static {
        instance = new Collectors$$Lambda$60();
    }

    private Collectors$$Lambda$60() {
    }

    public Object apply(Object obj) {
        return Collectors._lambda$reducing$50((_1OptionalBox) obj);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
