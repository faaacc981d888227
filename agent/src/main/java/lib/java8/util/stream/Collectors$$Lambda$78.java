/*
 * Shared BinaryOperator over two LongSummaryStatistics values; apply returns
 * Collectors._lambda$summarizingLong$73 of them, and lambdaFactory$ always returns the same
 * instance.
 */
package lib.java8.util.stream;

import lib.java8.util.LongSummaryStatistics;
import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$78 implements BinaryOperator {
    private static final Collectors$$Lambda$78 instance;

    static {
        instance = new Collectors$$Lambda$78();
    }

    private Collectors$$Lambda$78() {
    }

    public Object apply(Object obj, Object obj2) {
        // Either operand of another type fails with ClassCastException before the call.
        return Collectors._lambda$summarizingLong$73((LongSummaryStatistics) obj, (LongSummaryStatistics) obj2);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
