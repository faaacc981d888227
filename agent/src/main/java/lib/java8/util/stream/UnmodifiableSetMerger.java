/*
 * Combines two partial Sets by passing both to a Collectors helper and returning its result;
 * arguments that are not Sets fail the cast, and lambdaFactory$ always returns one shared
 * instance.
 */
package lib.java8.util.stream;

import java.util.Set;

import lib.java8.util.function.BinaryOperator;

final class UnmodifiableSetMerger implements BinaryOperator {
    private static final UnmodifiableSetMerger instance = new UnmodifiableSetMerger();

    private UnmodifiableSetMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$toUnmodifiableSet$9((Set)left, (Set)right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
