/*
 * BiConsumer capturing two Functions and a BinaryOperator; accept casts its first argument to Map
 * and forwards arg$1, arg$2, arg$3, the map and the element to Collectors._lambda$toMap$68.
 */
package lib.java8.util.stream;

import java.util.Map;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.BinaryOperator;
import lib.java8.util.function.Function;

final class Collectors$$Lambda$73 implements BiConsumer {
    private final Function arg$1;
    private final Function arg$2;
    private final BinaryOperator arg$3;

    /**
     * Keeps the order given: first Function, second Function, then the BinaryOperator; swapping
     * the two Functions would swap their roles in the call.
     */
    private Collectors$$Lambda$73(Function function, Function function2, BinaryOperator binaryOperator) {
        this.arg$1 = function;
        this.arg$2 = function2;
        this.arg$3 = binaryOperator;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$toMap$68(this.arg$1, this.arg$2, this.arg$3, (Map) obj, obj2);
    }

    /**
     * Each call builds a new instance.
     */
    public static BiConsumer lambdaFactory$(Function function, Function function2, BinaryOperator binaryOperator) {
        return new Collectors$$Lambda$73(function, function2, binaryOperator);
    }
}
