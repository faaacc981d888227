/*
 * Adapts Nodes._lambda$truncate$104 to the Consumer interface through one shared instance, so each
 * accept call forwards its element unchanged to that static method.
 */
package lib.java8.util.stream;

import lib.java8.util.function.Consumer;

final class Nodes$$Lambda$1 implements Consumer {
    private static final Nodes$$Lambda$1 instance = new Nodes$$Lambda$1();

    private Nodes$$Lambda$1() {
    }

    @Override
    public void accept(java.lang.Object element) {
        Nodes._lambda$truncate$104(element);
    }

    public static Consumer lambdaFactory$() {
        return instance;
    }
}
