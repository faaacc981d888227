/*
 * Stateless BinaryOperator that casts both operands to _1OptionalBox and returns
 * Collectors._lambda$reducing$49 of them; its single instance comes from the static block.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$59 implements BinaryOperator {
    private static final Collectors$$Lambda$59 instance;

    static {
        instance = new Collectors$$Lambda$59();
    }

    private Collectors$$Lambda$59() {
    }

    public Object apply(Object obj, Object obj2) {
        // Either operand of another type fails with ClassCastException before the call.
        return Collectors._lambda$reducing$49((_1OptionalBox) obj, (_1OptionalBox) obj2);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
