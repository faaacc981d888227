/*
 * Adapts Nodes.OfInt._lambda$truncate$107 to IntConsumer; one shared instance passes each int
 * value to that static method unchanged.
 */
package lib.java8.util.stream;

import lib.java8.util.function.IntConsumer;

final class Nodes$OfInt$$Lambda$1 implements IntConsumer {
    private static final Nodes$OfInt$$Lambda$1 instance = new Nodes$OfInt$$Lambda$1();

    private Nodes$OfInt$$Lambda$1() {
    }

    @Override
    public void accept(int value) {
        Nodes.OfInt._lambda$truncate$107(value);
    }

    public static IntConsumer lambdaFactory$() {
        return instance;
    }
}
