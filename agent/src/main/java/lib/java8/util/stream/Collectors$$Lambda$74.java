/*
 * BiConsumer capturing two Functions and a BinaryOperator; accept casts its first argument to
 * ConcurrentMap and passes arg$1, arg$2, arg$3, the map and the element to
 * Collectors._lambda$toConcurrentMap$69.
 */
package lib.java8.util.stream;

import java.util.concurrent.ConcurrentMap;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.BinaryOperator;
import lib.java8.util.function.Function;

final class Collectors$$Lambda$74 implements BiConsumer {
    private final Function arg$1;
    private final Function arg$2;
    private final BinaryOperator arg$3;

    /**
     * Stored in the order given and passed on in that same order, so swapping the two Functions
     * swaps what each is used for.
     */
    private Collectors$$Lambda$74(Function function, Function function2, BinaryOperator binaryOperator) {
        this.arg$1 = function;
        this.arg$2 = function2;
        this.arg$3 = binaryOperator;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$toConcurrentMap$69(this.arg$1, this.arg$2, this.arg$3, (ConcurrentMap) obj, obj2);
    }

    /**
     * Each call builds a new instance.
     */
    public static BiConsumer lambdaFactory$(Function function, Function function2, BinaryOperator binaryOperator) {
        return new Collectors$$Lambda$74(function, function2, binaryOperator);
    }
}
