/*
 * Function that casts its argument to long[] and returns Collectors._lambda$averagingLong$39 of
 * it; lambdaFactory$ always returns one shared instance built at class initialization.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class Collectors$$Lambda$48 implements Function {
    private static final Collectors$$Lambda$48 instance;

    static {
        instance = new Collectors$$Lambda$48();
    }

    private Collectors$$Lambda$48() {
    }

    public Object apply(Object obj) {
        return Collectors._lambda$averagingLong$39((long[]) obj);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
