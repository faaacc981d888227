/*
 * Adapts Nodes._lambda$castingArray$108 to IntFunction with one shared instance that holds no
 * state; apply passes the size straight through and returns that method's result.
 */
package lib.java8.util.stream;

import lib.java8.util.function.IntFunction;

final class Nodes$$Lambda$2 implements IntFunction {
    private static final Nodes$$Lambda$2 instance = new Nodes$$Lambda$2();

    private Nodes$$Lambda$2() {
    }

    @Override
    public java.lang.Object apply(int size) {
        return Nodes._lambda$castingArray$108(size);
    }

    public static IntFunction lambdaFactory$() {
        return instance;
    }
}
