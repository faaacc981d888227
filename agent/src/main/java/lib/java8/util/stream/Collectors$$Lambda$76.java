/*
 * Stateless BinaryOperator that casts both operands to IntSummaryStatistics and returns
 * Collectors._lambda$summarizingInt$71 of them; the instance built in the static block is returned
 * by every lambdaFactory$ call.
 */
package lib.java8.util.stream;

import lib.java8.util.IntSummaryStatistics;
import lib.java8.util.function.BinaryOperator;

final class Collectors$$Lambda$76 implements BinaryOperator {
    private static final Collectors$$Lambda$76 instance;

    static {
        instance = new Collectors$$Lambda$76();
    }

    private Collectors$$Lambda$76() {
    }

    public Object apply(Object obj, Object obj2) {
        return Collectors._lambda$summarizingInt$71((IntSummaryStatistics) obj, (IntSummaryStatistics) obj2);
    }

    public static BinaryOperator lambdaFactory$() {
        return instance;
    }
}
