/*
 * BinaryOperator that casts both operands to Map and returns
 * Collectors._lambda$uniqKeysMapMerger$1 of them; one shared instance serves all callers.
 */
package lib.java8.util.stream;

import java.util.Map;

import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$5 implements BinaryOperator {
    private static final Collectors$$Lambda$5 instance;

    static {
        instance = new Collectors$$Lambda$5();
    }

    private Collectors$$Lambda$5() {
    }

    public Object apply(Object obj, Object obj2) {
        // A non-Map operand fails here with ClassCastException before the merger method runs.
        return Collectors._lambda$uniqKeysMapMerger$1((Map) obj, (Map) obj2);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
