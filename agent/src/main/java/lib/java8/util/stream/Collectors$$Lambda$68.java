/*
 * Function that captures another Function and, given a ConcurrentMap, returns
 * Collectors._lambda$groupingByConcurrent$63 of that function and the map.
 */
package lib.java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import lib.java8.util.function.Function;

final class Collectors$$Lambda$68 implements Function {
    private final Function arg$1;

    private Collectors$$Lambda$68(Function function) {
        this.arg$1 = function;
    }

    /**
     * Input that is not a ConcurrentMap fails with ClassCastException.
     */
    public Object apply(Object obj) {
        return Collectors._lambda$groupingByConcurrent$63(this.arg$1, (ConcurrentMap) obj);
    }

    public static Function lambdaFactory$(Function function) {
        return new Collectors$$Lambda$68(function);
    }
}
