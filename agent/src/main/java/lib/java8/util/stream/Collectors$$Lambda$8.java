/*
 * Stateless BinaryOperator that casts both operands to Collection and returns
 * Collectors._lambda$toCollection$4 of them.
 */
package lib.java8.util.stream;

import java.util.Collection;

import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$8 implements BinaryOperator {
    private static final Collectors$$Lambda$8 instance;

    static {
        instance = new Collectors$$Lambda$8();
    }

    private Collectors$$Lambda$8() {
    }

    public Object apply(Object obj, Object obj2) {
        return Collectors._lambda$toCollection$4((Collection) obj, (Collection) obj2);
    }

    /**
     * Every call returns the one instance created in the static block.
     */
    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
