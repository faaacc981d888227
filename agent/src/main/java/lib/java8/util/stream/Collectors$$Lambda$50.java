package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.ToDoubleFunction;

final class Collectors$$Lambda$50 implements BiConsumer {
    private final ToDoubleFunction arg$1;

    private Collectors$$Lambda$50(ToDoubleFunction toDoubleFunction) {
        this.arg$1 = toDoubleFunction;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$averagingDouble$41(this.arg$1, (double[]) obj, obj2);
    }

    /**
     * Each call builds a new instance, since the function is captured.
     */
    public static BiConsumer lambdaFactory$(ToDoubleFunction toDoubleFunction) {
        return new Collectors$$Lambda$50(toDoubleFunction);
    }
}
