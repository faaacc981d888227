package lib.java8.util.stream;

import lib.java8.util.DoubleSummaryStatistics;
import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.ToDoubleFunction;

final class Collectors$$Lambda$79 implements BiConsumer {
    private final ToDoubleFunction arg$1;

    private Collectors$$Lambda$79(ToDoubleFunction toDoubleFunction) {
        this.arg$1 = toDoubleFunction;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$summarizingDouble$74(this.arg$1, (DoubleSummaryStatistics) obj, obj2);
    }

    /**
     * A fresh instance per call, because the function is captured.
     */
    public static BiConsumer lambdaFactory$(ToDoubleFunction toDoubleFunction) {
        return new Collectors$$Lambda$79(toDoubleFunction);
    }
}
