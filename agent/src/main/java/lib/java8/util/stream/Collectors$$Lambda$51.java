/*
 * Shared, stateless BinaryOperator over two double[] values; apply returns
 * Collectors._lambda$averagingDouble$42 of them, and lambdaFactory$ always returns the instance
 * set in the static block.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$51 implements BinaryOperator {
    private static final Collectors$$Lambda$51 instance;

    static {
        instance = new Collectors$$Lambda$51();
    }

    private Collectors$$Lambda$51() {
    }

    public Object apply(Object obj, Object obj2) {
        return Collectors._lambda$averagingDouble$42((double[]) obj, (double[]) obj2);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
