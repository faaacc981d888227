/*
 * BiConsumer holding a ToIntFunction; accept casts its first argument to IntSummaryStatistics and
 * passes the function, the statistics object and the element to
 * Collectors._lambda$summarizingInt$70.
 */
package lib.java8.util.stream;

import lib.java8.util.IntSummaryStatistics;
import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.ToIntFunction;

final class Collectors$$Lambda$75 implements BiConsumer {
    private final ToIntFunction arg$1;

    private Collectors$$Lambda$75(ToIntFunction toIntFunction) {
        this.arg$1 = toIntFunction;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$summarizingInt$70(this.arg$1, (IntSummaryStatistics) obj, obj2);
    }

    /**
     * A new instance per call, since the function is captured.
     */
    public static BiConsumer lambdaFactory$(ToIntFunction toIntFunction) {
        return new Collectors$$Lambda$75(toIntFunction);
    }
}
