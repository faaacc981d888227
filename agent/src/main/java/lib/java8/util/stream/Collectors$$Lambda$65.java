/*
 * Function that closes over another Function; apply casts its input to Map and returns
 * Collectors._lambda$groupingBy$57 of the captured function and that map.
 */
package lib.java8.util.stream;

import java.util.Map;

import lib.java8.util.function.Function;

final class Collectors$$Lambda$65 implements Function {
    private final Function arg$1;

    private Collectors$$Lambda$65(Function function) {
        this.arg$1 = function;
    }

    public Object apply(Object obj) {
        return Collectors._lambda$groupingBy$57(this.arg$1, (Map) obj);
    }

    /**
     * Each call makes a new instance.
     */
    public static Function lambdaFactory$(Function function) {
        return new Collectors$$Lambda$65(function);
    }
}
