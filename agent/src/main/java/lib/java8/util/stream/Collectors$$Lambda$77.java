/*
 * BiConsumer holding a ToLongFunction; accept casts its first argument to LongSummaryStatistics
 * and hands the function, the statistics object and the element to
 * Collectors._lambda$summarizingLong$72.
 */
package lib.java8.util.stream;

import lib.java8.util.LongSummaryStatistics;
import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.ToLongFunction;

final class Collectors$$Lambda$77 implements BiConsumer {
    private final ToLongFunction arg$1;

    private Collectors$$Lambda$77(ToLongFunction toLongFunction) {
        this.arg$1 = toLongFunction;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$summarizingLong$72(this.arg$1, (LongSummaryStatistics) obj, obj2);
    }

    /**
     * Each call allocates a new instance wrapping the given function.
     */
    public static BiConsumer lambdaFactory$(ToLongFunction toLongFunction) {
        return new Collectors$$Lambda$77(toLongFunction);
    }
}
