/*
 * Shared BiConsumer that casts its first argument to Collection and adds the second to it,
 * discarding the boolean that add returns; one instance serves all lambdaFactory$ calls.
 */
package lib.java8.util.stream;

import java.util.Collection;

import lib.java8.util.function.BiConsumer;

final class Collectors$$Lambda$7 implements BiConsumer {
    private static final Collectors$$Lambda$7 instance;

    static {
        instance = new Collectors$$Lambda$7();
    }

    private Collectors$$Lambda$7() {
    }

    public void accept(Object obj, Object obj2) {
        ((Collection) obj).add(obj2);
    }

    public static BiConsumer lambdaFactory$() {
        return instance;
    }
}
