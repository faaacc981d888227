/*
 * Shared BiConsumer that casts its first argument to _1OptionalBox and feeds the second argument
 * to that box's accept.
 */
package lib.java8.util.stream;

import lib.java8.util.function.BiConsumer;

final class Collectors$$Lambda$58 implements BiConsumer {
    private static final Collectors$$Lambda$58 instance;

    static {
        instance = new Collectors$$Lambda$58();
    }

    private Collectors$$Lambda$58() {
    }

    /**
     * The box is updated in place and nothing is returned; a first argument of another type fails
     * with ClassCastException.
     */
    public void accept(Object obj, Object obj2) {
        ((_1OptionalBox) obj).accept(obj2);
    }

    public static BiConsumer lambdaFactory$() {
        return instance;
    }
}
