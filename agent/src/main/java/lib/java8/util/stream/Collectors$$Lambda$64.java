/*
 * BiConsumer that captures a Function, a Supplier and a BiConsumer and, for each element, casts
 * its first argument to Map and passes all three plus the map and the element to
 * Collectors._lambda$groupingBy$55.
 */
package lib.java8.util.stream;

import java.util.Map;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.Function;
import lib.java8.util.function.Supplier;

final class Collectors$$Lambda$64 implements BiConsumer {
    private final Function arg$1;
    private final Supplier arg$2;
    private final BiConsumer arg$3;

    private Collectors$$Lambda$64(Function function, Supplier supplier, BiConsumer biConsumer) {
        this.arg$1 = function;
        this.arg$2 = supplier;
        this.arg$3 = biConsumer;
    }

    /**
     * A first argument that is not a Map fails with ClassCastException before the call.
     */
    public void accept(Object obj, Object obj2) {
        Collectors._lambda$groupingBy$55(this.arg$1, this.arg$2, this.arg$3, (Map) obj, obj2);
    }

    /**
     * Each call builds a new instance.
     */
    public static BiConsumer lambdaFactory$(Function function, Supplier supplier, BiConsumer biConsumer) {
        return new Collectors$$Lambda$64(function, supplier, biConsumer);
    }
}
