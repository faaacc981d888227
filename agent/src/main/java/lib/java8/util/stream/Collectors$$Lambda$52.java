/*
 * Function that casts its input to double[] and returns Collectors._lambda$averagingDouble$43 of
 * it; a single instance is shared by all lambdaFactory$ callers.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Function;

final class Collectors$$Lambda$52 implements Function {
    private static final Collectors$$Lambda$52 instance;

    static {
        instance = new Collectors$$Lambda$52();
    }

    private Collectors$$Lambda$52() {
    }

    public Object apply(Object obj) {
        return Collectors._lambda$averagingDouble$43((double[]) obj);
    }

    public static Function lambdaFactory$() {
        return instance;
    }
}
