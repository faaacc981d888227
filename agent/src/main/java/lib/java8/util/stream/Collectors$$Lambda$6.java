/*
 * BiConsumer capturing two Functions, arg$1 and arg$2; accept casts its first argument to Map and
 * passes both functions, the map and the element to Collectors._lambda$uniqKeysMapAccumulator$2.
 */
package lib.java8.util.stream;

import java.util.Map;

import lib.java8.util.function.BiConsumer;
import lib.java8.util.function.Function;

final class Collectors$$Lambda$6 implements BiConsumer {
    private final Function arg$1;
    private final Function arg$2;

    /**
     * The two functions are stored, and later passed, in exactly the order given to
     * lambdaFactory$, so swapping them swaps their roles.
     */
    private Collectors$$Lambda$6(Function function, Function function2) {
        this.arg$1 = function;
        this.arg$2 = function2;
    }

    public void accept(Object obj, Object obj2) {
        Collectors._lambda$uniqKeysMapAccumulator$2(this.arg$1, this.arg$2, (Map) obj, obj2);
    }

    public static BiConsumer lambdaFactory$(Function function, Function function2) {
        return new Collectors$$Lambda$6(function, function2);
    }
}
