/*
 * BiConsumer that captures a BinaryOperator and a Function; accept casts its first argument to
 * Object[] and hands operator, function, array and element, in that order, to
 * Collectors._lambda$reducing$51.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.BinaryOperator;
import lib.java8.util.function.Function;

final class Collectors$$Lambda$61 implements BiConsumer {
    private final BinaryOperator arg$1;
    private final Function arg$2;

    private Collectors$$Lambda$61(BinaryOperator binaryOperator, Function function) {
        this.arg$1 = binaryOperator;
        this.arg$2 = function;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$reducing$51(this.arg$1, this.arg$2, (Object[]) obj, obj2);
    }

    /**
     * A fresh instance per call, since both arguments are stored.
     */
    public static BiConsumer lambdaFactory$(BinaryOperator binaryOperator, Function function) {
        return new Collectors$$Lambda$61(binaryOperator, function);
    }
}
