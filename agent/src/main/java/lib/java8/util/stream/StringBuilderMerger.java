/*
 * Combines two partial StringBuilder states by passing both to a Collectors helper and returning
 * its result; non-StringBuilder arguments fail the cast.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BinaryOperator;

final class StringBuilderMerger implements BinaryOperator {
    private static final StringBuilderMerger instance = new StringBuilderMerger();

    private StringBuilderMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$joining$11((StringBuilder)left, (StringBuilder)right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
