package org.velriren.ee.commons.function;

public interface BiPredicate<T, U> {

	boolean test(T t, U u);
}
