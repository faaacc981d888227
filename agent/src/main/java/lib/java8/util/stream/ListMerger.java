/*
 * Combines two partial Lists by passing both to a Collectors helper and returning its result;
 * lambdaFactory$ always returns one shared instance.
 */
package lib.java8.util.stream;

import java.util.List;

import lib.java8.util.function.BinaryOperator;

final class ListMerger implements BinaryOperator {
    private static final ListMerger instance = new ListMerger();

    private ListMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return Collectors._lambda$toUnmodifiableList$6((List)left, (List)right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
