/*
 * Binds a caller-supplied IntFunction into a LongFunction: each lambdaFactory$ call builds a new
 * instance holding that function, and apply passes it with the size to
 * Nodes.CollectorTask.OfRef._lambda$new$109.
 */
package lib.java8.util.stream;

import lib.java8.util.function.IntFunction;
import lib.java8.util.function.LongFunction;

final class Nodes$CollectorTask$OfRef$$Lambda$1 implements LongFunction {
    /**
     * Set once at construction and passed along on every apply call.
     */
    private final IntFunction function;

    private Nodes$CollectorTask$OfRef$$Lambda$1(IntFunction function) {
        this.function = function;
    }

    @Override
    public java.lang.Object apply(long size) {
        return Nodes.CollectorTask.OfRef._lambda$new$109(function, size);
    }

    public static LongFunction lambdaFactory$(IntFunction function) {
        return new Nodes$CollectorTask$OfRef$$Lambda$1(function);
    }
}
