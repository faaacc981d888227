/*
 * Combines two partial Sets by passing both to a Collectors helper and returning its result; one
 * shared instance is reused for every merge.
 */
package lib.java8.util.stream;

import java.util.Set;

import lib.java8.util.function.BinaryOperator;

final class SetMerger implements BinaryOperator {
    private static final SetMerger instance = new SetMerger();

    private SetMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$toSet$8((Set)left, (Set)right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
