/*
 * BiConsumer capturing a Function, a Supplier and a BiConsumer; accept casts its first argument to
 * ConcurrentMap and forwards the three captured values, the map and the element to
 * Collectors._lambda$groupingByConcurrent$59.
 */
package lib.java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.Function;
import lib.java8.util.function.Supplier;

final class Collectors$$Lambda$66 implements BiConsumer {
    private final Function arg$1;
    private final Supplier arg$2;
    private final BiConsumer arg$3;

    private Collectors$$Lambda$66(Function function, Supplier supplier, BiConsumer biConsumer) {
        this.arg$1 = function;
        this.arg$2 = supplier;
        this.arg$3 = biConsumer;
    }

    public void accept(Object obj, Object obj2) {
        // The cast is to ConcurrentMap, so a plain Map passed here fails with ClassCastException.
        Collectors._lambda$groupingByConcurrent$59(this.arg$1, this.arg$2, this.arg$3, (ConcurrentMap) obj, obj2);
    }

    /**
     * Each call builds a new instance.
     */
    public static BiConsumer lambdaFactory$(Function function, Supplier supplier, BiConsumer biConsumer) {
        return new Collectors$$Lambda$66(function, supplier, biConsumer);
    }
}
