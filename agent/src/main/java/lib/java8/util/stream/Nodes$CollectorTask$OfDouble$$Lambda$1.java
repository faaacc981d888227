/*
 * Exposes Nodes.doubleBuilder as a LongFunction: apply hands the long size to it unchanged and
 * returns its result typed as Object.
 */
package lib.java8.util.stream;

import lib.java8.util.function.LongFunction;

final class Nodes$CollectorTask$OfDouble$$Lambda$1 implements LongFunction {
    private static final Nodes$CollectorTask$OfDouble$$Lambda$1 instance = new Nodes$CollectorTask$OfDouble$$Lambda$1();

    private Nodes$CollectorTask$OfDouble$$Lambda$1() {
    }

    @Override
    public java.lang.Object apply(long size) {
        return Nodes.doubleBuilder(size);
    }

    /**
     * Returns the same instance on every call, so no allocation happens here.
     */
    public static LongFunction lambdaFactory$() {
        return instance;
    }
}
