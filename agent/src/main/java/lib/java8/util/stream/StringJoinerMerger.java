/*
 * Combines two partial StringJoiner states by calling merge on the left one with the right one and
 * returning what merge returns.
 */
package lib.java8.util.stream;

import lib.java8.util.StringJoiner;
import lib.java8.util.function.BinaryOperator;

final class StringJoinerMerger implements BinaryOperator {
    private static final StringJoinerMerger instance = new StringJoinerMerger();

    private StringJoinerMerger() {}

    @Override
    public Object apply(Object left, Object right) {
        return ((StringJoiner)left).merge((StringJoiner)right);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
